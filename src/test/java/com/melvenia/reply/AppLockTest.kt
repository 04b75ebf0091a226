/*
 * Robolectric tests for the app lock: PIN setup and change, the lock screen, the idle timeout, a
 * PIN reset requested from the web, and the security menu in MainActivity. Each test drives real
 * activities and dialogs through small helpers that type a PIN and press a button, pick items in
 * AlertDialog lists, and collect the activities a screen started. Preconditions go straight
 * through AppLockManager (setupPin, lockNow), and outcomes are read back with isLockEnabled,
 * verifyPin, shouldLock and isBiometricEnabled.
 */
package com.melvenia.reply

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwner
import com.melvenia.reply.AppLockManager.isBiometricEnabled
import com.melvenia.reply.AppLockManager.isLockEnabled
import com.melvenia.reply.AppLockManager.shouldLock
import com.melvenia.reply.AppLockManager.verifyPin
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.idle
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.profile
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant

/**
 * Balíček app je instrumentovaný: System.currentTimeMillis() v něm jde podle ShadowSystemClock (timeout bez čekání).
 * AppLockManager drží SharedPreferences z prvního testu sandboxu: další testy dostanou nové prázdné prefs, cache ale
 * nese PIN, timeout i checkpoint resetu (a unlockedInSession) dál. Proto setUp() a reset z webu se skutečným časem.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.melvenia.reply"])
class AppLockTest {

    /**
     * host() prepares the test backend first. Removing the lock and restoring the default timeout
     * then gives every test the same unlocked starting point.
     */
    @Before fun setUp() {
        TestSupport.host()
        AppLockManager.removeLock(app)
        AppLockManager.setTimeoutMinutes(app, AppLockManager.DEFAULT_TIMEOUT_MIN)
    }

    private fun str(id: Int) = app.getString(id)
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()
    /**
     * Types the PIN and clicks the given button (nextBtn by default, unlockBtn on the lock
     * screen). It then idles the main looper so the click and any work it posts finish before
     * assertions, and returns the activity for chaining.
     */
    private fun <T : Activity> T.enter(pin: String, button: Int = R.id.nextBtn) = apply {
        findViewById<EditText>(R.id.pinInput).setText(pin)
        findViewById<Button>(button).performClick()
        idle()
    }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val Activity.error get() = text(R.id.errorText)
    /** Spuštěné obrazovky aplikace (žádost o oprávnění z MainActivity nemá komponentu). */
    private fun Activity.started() = generateSequence { shadowOf(this).nextStartedActivity }
        .mapNotNull { it.component?.className }.toList()
    /**
     * Stores the PIN and then locks, so shouldLock is true before the test opens any screen.
     */
    private fun locked(pin: String = "2580") { AppLockManager.setupPin(app, pin); AppLockManager.lockNow(app) }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.press(which: Int = BUTTON_POSITIVE) { getButton(which).performClick(); idle() }
    /**
     * Clicks list position i with id i, as a tap on that row would.
     */
    private fun AlertDialog.pick(i: Int) { listView.performItemClick(null, i, i.toLong()); idle() }
    private fun AlertDialog.item(i: Int) = listView.adapter.getItem(i).toString()
    /**
     * Taps the security menu item and returns the dialog it opened.
     */
    private fun security(main: Activity): AlertDialog {
        shadowOf(main).clickMenuItem(R.id.menuSecurity); idle(); return dialog()
    }
    /**
     * Opens the lock screen, taps "forgot PIN" and confirms the dialog that follows, returning the
     * lock activity for checks.
     */
    private fun forgotPin() = open(LockActivity::class.java).apply {
        findViewById<Button>(R.id.forgotPinBtn).performClick(); idle(); dialog().press()
    }

    @Test fun pinSetupRefusesWeakInvalidAndMismatchedPins() {
        val setup = open(PinSetupActivity::class.java)
        // Both 1111 and 1234 are refused as weak. The PIN itself is the assertion message, so a
        // failure names the case.
        for (weak in listOf("1111", "1234")) assertEquals(weak, str(R.string.pin_err_weak), setup.enter(weak).error)
        // A two-digit PIN stays in the field and shows the invalid error without moving to step 2.
        setup.enter("12")
        assertEquals("12", setup.text(R.id.pinInput))
        assertEquals(str(R.string.pin_err_invalid), setup.error)
        // A valid first entry moves to step 2. A mismatching second entry (2581) returns to step
        // 1, stores nothing and keeps the activity open.
        assertEquals(str(R.string.pin_setup_subtitle_step2), setup.enter("2580").text(R.id.setupSubtitle))
        setup.enter("2581")
        assertEquals(str(R.string.pin_err_mismatch), setup.error)
        assertEquals(str(R.string.pin_setup_subtitle_step1), setup.text(R.id.setupSubtitle))
        assertFalse(setup.isFinishing)
        assertFalse(isLockEnabled(app))
    }

    /**
     * Makes the shadowed BiometricManager report that authentication is possible, which is what
     * brings up the biometric offer after a confirmed PIN.
     */
    private fun biometricsAvailable() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    @Test fun pinSetupWithConfirmedPinTurnsLockOn() {
        biometricsAvailable()
        val setup = open(PinSetupActivity::class.java).enter("2580").enter("2580")
        assertTrue(isLockEnabled(app)) // PIN je uložený už před nabídkou biometrie
        // Declining biometrics still finishes setup with RESULT_OK, and only the confirmed PIN
        // verifies.
        dialog().press(BUTTON_NEGATIVE)
        assertFalse(isBiometricEnabled(app))
        assertTrue(setup.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertTrue(verifyPin(app, "2580"))
        assertFalse(verifyPin(app, "2581"))
    }

    @Test fun changingPinAsksForOldPinFirst() {
        AppLockManager.setupPin(app, "2580")
        val change = open(PinSetupActivity::class.java,
            Intent(app, PinSetupActivity::class.java).putExtra(PinSetupActivity.EXTRA_CHANGE_MODE, true))
        assertEquals(str(R.string.pin_change_subtitle_step_old), change.text(R.id.setupSubtitle))
        // A wrong old PIN shows an error and clears the field. The right one moves to the first
        // step of entering the new PIN.
        change.enter("4706")
        assertEquals(str(R.string.pin_change_err_old_wrong), change.error)
        assertEquals("", change.text(R.id.pinInput))
        assertEquals(str(R.string.pin_setup_subtitle_step1), change.enter("2580").text(R.id.setupSubtitle))
        biometricsAvailable()
        change.enter("4706").enter("4706")
        // The positive button accepts biometrics. After this the new PIN 4706 verifies and the old
        // 2580 no longer does.
        dialog().press()
        assertTrue(isBiometricEnabled(app))
        assertTrue(change.isFinishing)
        assertTrue(verifyPin(app, "4706"))
        assertFalse(verifyPin(app, "2580"))
    }

    @Test fun newSessionOpensLockScreen() {
        AppLockManager.setupPin(app, "2580")
        // setupPin alone leaves the current session unlocked, so MainActivity starts nothing.
        // After lockNow the next MainActivity starts LockActivity.
        assertEquals(emptyList<String>(), open(MainActivity::class.java).started())
        AppLockManager.lockNow(app)
        assertEquals(listOf(LockActivity::class.java.name), open(MainActivity::class.java).started())
    }

    @Test fun idleTimeoutCountsFromLeavingTheApp() {
        AppLockManager.setupPin(app, "2580")
        AppLockManager.setTimeoutMinutes(app, 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Odchod z app: ProcessLifecycleOwner (bez initializeru nepřipojený) by zavolal onStop observeru.
        fun leaveAndReturnAfter(seconds: Long): List<String> {
            main.pause().stop()
            AppLifecycleObserver(app).onStop(ProcessLifecycleOwner.get())
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            main.restart().start().resume()
            return main.get().started()
        }
        // With a 1-minute timeout (60 s), the 2 minutes spent in the foreground don't count. Then
        // 50 s away is below 60 and does not lock, while 61 s away is above 60 and opens
        // LockActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2)) // používání app se do nečinnosti nepočítá
        assertEquals(emptyList<String>(), leaveAndReturnAfter(50))
        assertEquals(listOf(LockActivity::class.java.name), leaveAndReturnAfter(61))
        main.pause() // zakrytá LockActivity; další otevření (notifikace) musí zámek ukázat znovu
        assertEquals(listOf(LockActivity::class.java.name), open(MainActivity::class.java).started())
    }

    @Test fun lockScreenRefusesShortOrWrongPinAndBack() {
        locked()
        val lock = open(LockActivity::class.java)
        // "258" has three digits and is rejected as too short. The wrong 2581 shows an error and
        // clears the field.
        assertEquals(str(R.string.lock_err_too_short), lock.enter("258", R.id.unlockBtn).error)
        lock.enter("2581", R.id.unlockBtn)
        assertEquals(str(R.string.lock_err_wrong_pin), lock.error)
        assertEquals("", lock.text(R.id.pinInput))
        // Back does not close the lock screen, and the app stays locked.
        lock.onBackPressedDispatcher.onBackPressed()
        assertFalse(lock.isFinishing)
        assertTrue(shouldLock(app))
    }

    @Test fun lockScreenUnlocksWithRightPin() {
        locked()
        val lock = open(LockActivity::class.java).enter("2580", R.id.unlockBtn)
        assertTrue(lock.isFinishing)
        assertFalse(shouldLock(app))
    }

    @Test fun forgotPinResetFromWebAppliesOnlyOnce() {
        // Seeds an owner with one profile, then writes a reset request stamped with the current
        // time under users/uid/security.
        val uid = owner(listOf(profile()))
        TestSupport.db.collection("users").document(uid)
            .set(mapOf("security" to mapOf("pinResetRequestedAt" to Instant.now().toEpochMilli())))
        locked()
        // The first "forgot PIN" applies the web request: the lock is removed, the screen finishes
        // and a success toast appears.
        val lock = forgotPin()
        assertTrue(lock.isFinishing)
        assertFalse(isLockEnabled(app))
        assertEquals(str(R.string.lock_reset_success), ShadowToast.getTextOfLatestToast())

        // After a new PIN is set, the same request is not applied again. The screen reports "not
        // yet", stays open and the new PIN still verifies.
        locked("4706")
        val again = forgotPin()
        assertEquals(str(R.string.lock_reset_not_yet), again.error)
        assertFalse(again.isFinishing)
        assertTrue(verifyPin(app, "4706"))
    }

    @Test fun securityMenuWithoutLockOffersPinSetup() {
        val main = open(MainActivity::class.java)
        // Without a PIN, the security menu offers to enable the lock, and confirming starts
        // PinSetupActivity.
        val offer = security(main)
        assertEquals(str(R.string.security_enable), offer.getButton(BUTTON_POSITIVE).text.toString())
        offer.press()
        assertEquals(listOf(PinSetupActivity::class.java.name), main.started())
    }

    @Test fun securityMenuSetsTimeoutAndTogglesBiometrics() {
        AppLockManager.setupPin(app, "2580")
        val main = open(MainActivity::class.java)
        // Item 1 opens the timeout choices. Picking the index of 15 in TIMEOUT_CHOICES stores 15
        // minutes, and the item's label then shows it.
        security(main).pick(1)
        dialog().pick(AppLockManager.TIMEOUT_CHOICES.indexOf(15))
        assertEquals(15, AppLockManager.getTimeoutMinutes(app))
        assertEquals(app.getString(R.string.security_timeout_label, 15), security(main).item(1))

        // Item 2 shows the label for the action it will take. Tapping it switches biometrics on,
        // and tapping it again switches them off.
        security(main).apply { assertEquals(str(R.string.security_biometric_on), item(2)) }.pick(2)
        assertTrue(isBiometricEnabled(app))
        security(main).apply { assertEquals(str(R.string.security_biometric_off), item(2)) }.pick(2)
        assertFalse(isBiometricEnabled(app))
    }

    @Test fun securityMenuDisablesLockOnlyAfterConfirmation() {
        AppLockManager.setupPin(app, "2580")
        val main = open(MainActivity::class.java)
        // Item 3 asks for confirmation. The negative button keeps the lock and the positive button
        // removes it.
        security(main).pick(3)
        dialog().press(BUTTON_NEGATIVE)
        assertTrue(isLockEnabled(app))
        security(main).pick(3)
        dialog().press()
        assertFalse(isLockEnabled(app))
    }
}
