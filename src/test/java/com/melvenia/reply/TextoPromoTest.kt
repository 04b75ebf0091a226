/*
 * Checks that a freshly made TextoPromo shows its banner at first, hides it after
 * zapamatujZavreni, and hides it again when TEXTO_PACKAGE is installed.
 */
package com.melvenia.reply

import android.content.pm.PackageInfo
import com.melvenia.reply.TestSupport.app
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextoPromoTest {

    @Test fun bannerShownUntilDismissedOrTextoInstalled() {
        assertTrue(TextoPromo(app).maBytVidet())
        TextoPromo(app).zapamatujZavreni()
        assertFalse(TextoPromo(app).maBytVidet())

        // Clearing preferences first keeps the earlier dismissal, if stored there, from being what
        // hides the banner.
        TestSupport.prefs.edit().clear().commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = TextoPromo.TEXTO_PACKAGE })
        assertFalse(TextoPromo(app).maBytVidet())
    }
}
