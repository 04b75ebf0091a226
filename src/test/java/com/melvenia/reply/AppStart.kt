/*
 * Walks through a full start of the app under Robolectric, with native graphics on a 360x640dp
 * xhdpi screen, and prints what the user would see instead of asserting it. It seeds the backend
 * with an owner account holding two profiles, signs out, signs in through MainActivity's login
 * form, picks the first profile if the pairing list appears, and waits for the main section. It
 * then prints every visible text and any open dialog, and renders the window into a PNG under
 * target/screenshots.
 */
package com.melvenia.reply

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.profile
import com.melvenia.reply.TestSupport.waitFor
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Spuštění aplikace "naostro" (ne test): hostitel + web připraví účet se dvěma profily, pak se
 * uživatel přihlásí přes obrazovku, vybere profil a vypíše se, co obrazovka ukazuje.
 * `mvn -B -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test fun start() {
        // Hostitel
        TestSupport.host()

        // Web: účet vlastníka a jeho user_settings se dvěma profily
        val everyDay = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
        // p1 carries one recurring event whose days cover the whole week and whose times run from
        // 00:00 to 23:59. p2 has its own name, phone number and default message.
        owner(listOf(
            profile("p1", "icon" to "🏥", "recurringEvents" to listOf(mapOf("id" to "r1", "name" to "Ordinační hodiny",
                "message" to "Dobrý den, právě ordinuji. Zavolám zpět po 15. hodině.", "days" to everyDay,
                "startTime" to "00:00", "endTime" to "23:59"))),
            profile("p2", "name" to "Soukromý", "icon" to "🏠", "phoneNumber" to "+420602000111",
                "defaultMessage" to "Teď to nevezmu, ozvu se večer.")
        ))
        val email = TestSupport.email
        // Signing out after owner() set up the account makes the app open on the login form.
        FirebaseAuth.getInstance().signOut()

        // Uživatel: spuštění, přihlášení, výběr profilu
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.emailInput).setText(email)
        activity.findViewById<EditText>(R.id.passwordInput).setText("heslo123")
        activity.findViewById<View>(R.id.loginButton).performClick()
        val list = activity.findViewById<LinearLayout>(R.id.pairingProfileList)
        val main = activity.findViewById<View>(R.id.mainSection)
        // waitFor polls until either the pairing list has buttons or the main section is already
        // shown.
        waitFor("párování nebo hlavní obrazovka") { list.childCount > 0 || main.isShown }
        if (!main.isShown) {
            println("REPORT seznam profilů: " + (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString().replace("\n", " / ") })
            // Taps the first profile in the list to pair with it.
            list.getChildAt(0).performClick()
        }
        waitFor("hlavní obrazovka") { main.isShown }
        // Advances the main looper by 100 ms so posted UI updates land before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        val root = activity.window.decorView
        println("REPORT obrazovka:")
        visibleTexts(root).forEach { println("REPORT   $it") }
        // A dialog is reported only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { d ->
            println("REPORT dialog nad obrazovkou: " + visibleTexts(d.window!!.decorView).joinToString(" | "))
        }

        // The bitmap takes the root view's laid-out size, and the drawing relies on the NATIVE
        // graphics mode set on the class.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // mkdirs creates target/screenshots when it is missing; each run writes over main.png.
        val out = File("target/screenshots/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("REPORT screenshot ${root.width}x${root.height} -> ${out.absolutePath} (${out.length()} B)")
    }

    /**
     * Walks the view tree depth-first and skips a hidden view together with all its children. It
     * keeps non-blank text of TextView subclasses (buttons and inputs included), labelled with the
     * class name, with newlines turned into " / ".
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() }
            ?.let { "${view.javaClass.simpleName}: ${it.replace("\n", " / ")}" })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
