package com.melvenia.reply

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log

/**
 * Rozhodnutí, zda ukázat banner propagující appku Texto (TEXTO_PACKAGE).
 * Banner se ukazuje, dokud Texto není nainstalované a uživatel ho nezavřel.
 */
class TextoPromo(private val context: Context) {

    enum class Stav { NAINSTALOVANO, CHYBI, NEZNAMO }

    /** Zda je konkrétní balíček na zařízení. */
    fun interface DotazNaBalicek {
        /**
         * Lets vyhodnotStav be driven by a plain lambda without a PackageManager.
         */
        fun jeNainstalovan(nazevBalicku: String): Boolean
    }

    /**
     * The prefs file is opened on first access, not at construction.
     */
    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** Zjistí stav Texto přes PackageManager a rozhodne o zobrazení banneru. */
    fun maBytVidet(): Boolean {
        val stav = zjistiStav(context.packageManager)
        val zavreno = zavrenoUzivatelem
        val videt = maBytVidet(stav, zavreno)
        Log.d(TAG, "Banner Texto: stav=$stav, zavreno=$zavreno → videt=$videt")
        return videt
    }

    val zavrenoUzivatelem: Boolean get() = prefs.getBoolean(KEY_DISMISSED, false)

    /** Pamatuje si zavření banneru natrvalo. */
    fun zapamatujZavreni() {
        // apply() writes asynchronously, but zavrenoUzivatelem sees true immediately.
        prefs.edit().putBoolean(KEY_DISMISSED, true).apply()
        Log.d(TAG, "Banner Texto zavřen uživatelem — už se nebude ukazovat")
    }

    companion object {
        private const val TAG = "TextoPromo"
        /**
         * This is the same file that holds profileId, so KEY_DISMISSED must not collide with
         * profile keys.
         */
        private const val PREFS_NAME = "MelveNiaReply"
        private const val KEY_DISMISSED = "textoBannerDismissed"
        const val TEXTO_PACKAGE = "io.misscall.texto"
        const val PLAY_URL =
            "https://play.google.com/store/apps/details?id=io.misscall.texto&utm_source=misscall-app&utm_medium=banner"

        /** Stav Texto podle PackageManageru; NameNotFoundException znamená, že balíček chybí. */
        fun zjistiStav(pm: PackageManager): Stav = vyhodnotStav { nazev ->
            try {
                // Flags 0 request no extra package data; only whether the lookup throws matters.
                pm.getPackageInfo(nazev, 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }

        /** Vyhodnotí dotaz na TEXTO_PACKAGE; jiná výjimka z dotazu dává stav NEZNAMO. */
        fun vyhodnotStav(dotaz: DotazNaBalicek): Stav = try {
            if (dotaz.jeNainstalovan(TEXTO_PACKAGE)) Stav.NAINSTALOVANO else Stav.CHYBI
        } catch (e: Exception) {
            Log.w(TAG, "Dotaz na balíček $TEXTO_PACKAGE selhal: ${e.message}")
            // NEZNAMO still shows the banner, because only NAINSTALOVANO or a user dismissal hides
            // it.
            Stav.NEZNAMO
        }

        /** Rozhodovací strom banneru. */
        fun maBytVidet(stav: Stav, zavrenoUzivatelem: Boolean): Boolean =
            !zavrenoUzivatelem && stav != Stav.NAINSTALOVANO
    }
}
