/*
 * Robolectric tests for MainActivity: sign-in, pairing the phone with one of the owner's profiles,
 * the main screen that follows the profile document, the on/off switch, temporary disabling,
 * changing phone, logout, and the update-check menu. Tests seed the backend through
 * TestSupport.owner and profile, launch the activity, and use waitFor to poll until asynchronous
 * loads reach views, preferences or stored documents. Pairing is checked through the shared
 * preferences (ownerId, profileId, isSubordinate) and through the SmsReplyService start or stop
 * recorded on the shadowed application.
 */
package com.melvenia.reply

import android.content.DialogInterface
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.paired
import com.melvenia.reply.TestSupport.prefs
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity

    @Before fun setUp() = TestSupport.host()

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch() { activity = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun <T : View> v(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Checks only the view's own visibility flag, unlike isShown, which also requires the parents
     * to be visible.
     */
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) { v<View>(id).performClick(); TestSupport.idle() }
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Reads every child of the pairing list as a Button, in display order.
     */
    private fun buttons() = v<LinearLayout>(R.id.pairingProfileList).let { l -> List(l.childCount) { l.getChildAt(it) as Button } }
    /**
     * Returns the i-th profile map from the stored user_settings document; the !! fails the test
     * if the document is missing.
     */
    private fun stored(uid: String, i: Int = 0) = (TestSupport.doc("user_settings", uid)!!["profiles"] as List<*>)[i] as Map<*, *>

    private fun signIn(email: String, password: String) {
        v<EditText>(R.id.emailInput).setText(email)
        v<EditText>(R.id.passwordInput).setText(password)
        click(R.id.loginButton)
    }

    /** Spárovaný a přihlášený telefon: spuštění rovnou na hlavní obrazovku. */
    private fun resumed(uid: String) {
        paired(uid)
        launch()
        waitFor("hlavní obrazovka") { shown(R.id.mainSection) && text(R.id.profileHeader).isNotEmpty() }
    }

    /**
     * nextStartedService consumes the recorded start, so a second call returns the next one or
     * null.
     */
    private fun startedService() = shadowOf(app).nextStartedService?.component?.className

    @Test fun signInWithValidCredentialsGoesToPairing() {
        owner(listOf(profile()))
        val email = TestSupport.email
        FirebaseAuth.getInstance().signOut()
        launch()
        assertTrue(shown(R.id.loginSection))
        signIn(email, "heslo123")
        waitFor("seznam profilů") { buttons().size == 1 }
        assertTrue(shown(R.id.pairingSection) && !shown(R.id.loginSection))
        assertEquals("", text(R.id.loginError))
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test fun signInErrorsAreShown() {
        owner(listOf(profile()))
        val email = TestSupport.email
        FirebaseAuth.getInstance().signOut()
        launch()
        // Empty fields, a wrong password and an unknown email each show their own error. In all
        // three cases the user stays signed out on the login form.
        signIn("", "")
        assertEquals(str(R.string.login_fill_credentials), text(R.id.loginError))
        signIn(email, "spatne")
        assertEquals(str(R.string.login_wrong_credentials), text(R.id.loginError))
        signIn("nikdo@example.com", "heslo123")
        assertEquals(str(R.string.login_user_not_found), text(R.id.loginError))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(shown(R.id.loginSection))
    }

    @Test fun simNumberMatchPairsAtOnce() {
        // The SIM number contains spaces, and p2's number shows as +420777111222 on the main
        // screen. Pairing with p2 without a list therefore shows the spaced form still matches.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("+420 777 111 222")
        val uid = owner(listOf(profile("p1", "name" to "Jiný", "phoneNumber" to "+420602999888"), profile("p2")))
        launch()
        waitFor("spárováno") { shown(R.id.mainSection) }
        assertEquals(uid, prefs.getString("ownerId", null))
        assertEquals("p2", prefs.getString("profileId", null))
        assertEquals("📱 Ordinace", text(R.id.profileHeader))
        assertEquals(SmsReplyService::class.java.name, startedService())
    }

    @Test fun pickListPairsOnClick() {
        // p2 has an empty phone number. Its button shows the "not set" line under the name, and
        // the SIM info shows the pairing variant of that text.
        val uid = owner(listOf(profile("p1"), profile("p2", "name" to "Domů", "phoneNumber" to "")))
        launch()
        waitFor("seznam profilů") { buttons().size == 2 }
        assertEquals(str(R.string.phone_not_set_pairing), text(R.id.pairingSimInfo))
        assertEquals("📱 Domů\n" + str(R.string.phone_not_set), buttons()[1].text.toString())
        buttons()[1].performClick()
        TestSupport.idle()
        assertTrue(shown(R.id.mainSection))
        assertEquals(uid, prefs.getString("ownerId", null))
        assertEquals("p2", prefs.getString("profileId", null))
        assertEquals(SmsReplyService::class.java.name, startedService())
    }

    @Test fun subordinateSeesOnlyAllowedProfiles() {
        // System.nanoTime keeps the subordinate's email unique per run. allowedUsers grants it
        // only p2 and p3, so only B and C are listed.
        val sub = "sub${System.nanoTime()}@example.com"
        val ownerUid = owner(
            listOf(profile("p1", "name" to "A"), profile("p2", "name" to "B"), profile("p3", "name" to "C")),
            "allowedEmails" to listOf(sub),
            "allowedUsers" to listOf(mapOf("email" to sub, "profileIds" to listOf("p2", "p3"))))
        // The new account is the signed-in user when the activity launches, so the list is built
        // for the subordinate.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(sub, "heslo123")
        launch()
        waitFor("seznam profilů") { buttons().isNotEmpty() }
        assertEquals(listOf("📱 B", "📱 C"), buttons().map { it.text.lines().first() })
        buttons()[0].performClick()
        TestSupport.idle()
        assertEquals(ownerUid, prefs.getString("ownerId", null))
        assertEquals("p2", prefs.getString("profileId", null))
        assertTrue(prefs.getBoolean("isSubordinate", false))
        assertEquals(str(R.string.subordinate_access), text(R.id.profileOwner))
    }

    @Test fun goneSavedProfileClearsIdsAndPairsAgain() {
        val uid = owner(listOf(profile("p1"), profile("p2")))
        // Pairs with a profile id that is not in the document. The app clears both ids and shows
        // the list of the two real profiles.
        paired(uid, "smazany")
        launch()
        waitFor("seznam profilů") { buttons().size == 2 }
        assertNull(prefs.getString("ownerId", null))
        assertNull(prefs.getString("profileId", null))
    }

    @Test fun mainScreenShowsProfileAndFollowsLiveChanges() {
        val uid = owner(listOf(profile()))
        resumed(uid)
        assertEquals(TestSupport.email, text(R.id.profileOwner))
        assertEquals("+420777111222", text(R.id.profilePhone))
        assertEquals(str(R.string.status_active), text(R.id.statusText))
        assertEquals("💬 Výchozí zpráva", text(R.id.activeTemplateName))
        assertEquals("Nemohu to vzít, ozvu se.", text(R.id.activeMessageText))
        assertEquals("v1.79 (82)", text(R.id.versionText))
        assertEquals(SmsReplyService::class.java.name, startedService())

        // Replaces the profiles array with one renamed profile. The main screen picks up the new
        // name and message without a relaunch.
        TestSupport.db.collection("user_settings").document(uid)
            .update("profiles", listOf(profile(fields = arrayOf("name" to "Nový", "defaultMessage" to "Jsem na cestě."))))
        waitFor("nový název") { text(R.id.profileHeader) == "📱 Nový" }
        assertEquals("Jsem na cestě.", text(R.id.activeMessageText))
    }

    @Test fun enableSwitchOffIsSaved() {
        val uid = owner(listOf(profile()))
        resumed(uid)
        // Turning the switch off stores serviceEnabled=false in the profile and shows the "off"
        // status.
        click(R.id.enableSwitch)
        waitFor("serviceEnabled=false") { stored(uid)["serviceEnabled"] == false }
        assertEquals(str(R.string.status_off), text(R.id.statusText))
    }

    @Test fun tempDisablePickerSavesAndCancelClears() {
        val uid = owner(listOf(profile()))
        resumed(uid)
        // Sets the dialog's NumberPickers in tree order to the given values and confirms the
        // dialog.
        fun pick(vararg values: Int) {
            click(R.id.tempDisableBtn)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            pickers(dialog.window!!.decorView).forEachIndexed { i, p -> p.value = values[i] }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestSupport.idle()
        }
        // All zeros is rejected with a toast, and nothing is written.
        pick(0, 0, 0)
        assertEquals(str(R.string.temp_disable_min_error), ShadowToast.getTextOfLatestToast())
        assertNull(stored(uid)["temporaryDisable"])

        // With (0, 2, 0) the stored end lies about 7200 s ahead, which is 2 hours. The check
        // accepts anything between 7100 s and 7300 s to allow for elapsed time.
        pick(0, 2, 0)
        waitFor("temporaryDisable uložen") { (stored(uid)["temporaryDisable"] as Map<*, *>?)?.get("enabled") == true }
        val until = Instant.parse((stored(uid)["temporaryDisable"] as Map<*, *>)["until"] as String)
        assertTrue(until.isAfter(Instant.now().plusSeconds(7100)) && until.isBefore(Instant.now().plusSeconds(7300)))
        assertTrue(shown(R.id.tempDisableStatus))
        assertEquals(str(R.string.status_temp_disabled), text(R.id.statusText))

        // Cancelling keeps the temporaryDisable map but sets enabled to false, and the picker
        // button comes back.
        click(R.id.cancelTempDisableBtn)
        waitFor("temporaryDisable zrušen") { (stored(uid)["temporaryDisable"] as Map<*, *>)["enabled"] == false }
        assertTrue(shown(R.id.tempDisableBtn))
    }

    /**
     * Collects the NumberPickers depth-first, so their order matches the order of the values in
     * pick.
     */
    private fun pickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun changePhoneShowsPairingListAgain() {
        resumed(owner(listOf(profile("p1"), profile("p2"))))
        // Changing phone clears profileId and shows the pairing list again.
        click(R.id.changePhoneBtn)
        waitFor("seznam profilů") { shown(R.id.pairingSection) && buttons().size == 2 }
        assertNull(prefs.getString("profileId", null))
    }

    @Test fun logoutSignsOutStopsServiceAndRemovesFcmEntry() {
        val uid = owner(listOf(profile()))
        val rtdb = FirebaseDatabase.getInstance("https://presence-db.example")
        // Seeds an FCM entry for profile p1 and stores its install id, so logout can find the
        // entry and remove it.
        rtdb.getReference("presence/$uid/p1/fcm").updateChildren(mapOf("iid1" to mapOf("token" to "t", "ver" to 96)))
        prefs.edit().putString("fcmInstallId", "iid1").commit()
        assertTrue(rtdb.getReference("presence/$uid/p1/fcm/iid1").get().result.exists())
        resumed(uid)
        // Logout signs out, clears both ids, returns to login, stops SmsReplyService and deletes
        // the seeded entry.
        click(R.id.logoutButton)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(prefs.getString("ownerId", null))
        assertNull(prefs.getString("profileId", null))
        assertTrue(shown(R.id.loginSection) && !shown(R.id.mainSection))
        assertEquals(SmsReplyService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertNull(rtdb.getReference("presence/$uid/p1/fcm/iid1").get().result.value)
    }

    /**
     * UpdateServer is closed by use when the test ends. When the server reports a code of 82, the
     * check shows a latest-version toast and opens no dialog.
     */
    @Test fun menuCheckUpdateReportsLatestVersion() = UpdateServer(82).use { // manifest: versionCode 82
        launch()
        shadowOf(activity).clickMenuItem(R.id.menuCheckUpdate)
        val expected = str(R.string.update_latest_version, "9.82")
        waitFor("toast s verzí") { ShadowToast.getTextOfLatestToast() == expected }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
