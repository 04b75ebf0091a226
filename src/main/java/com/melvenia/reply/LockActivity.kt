package com.melvenia.reply

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

/**
 * Zamykací obrazovka — odemknutí PINem nebo biometrií, případně reset PINu z webu.
 * Tlačítko Zpět zámek neobchází: jen pošle app na pozadí.
 */
class LockActivity : AppCompatActivity() {

    private lateinit var pinInput: EditText
    private lateinit var unlockBtn: Button
    private lateinit var biometricBtn: Button
    private lateinit var forgotPinBtn: Button
    private lateinit var errorText: TextView

    companion object {
        private const val TAG = "LockActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)
        supportActionBar?.hide()

        pinInput = findViewById(R.id.pinInput)
        unlockBtn = findViewById(R.id.unlockBtn)
        biometricBtn = findViewById(R.id.biometricBtn)
        forgotPinBtn = findViewById(R.id.forgotPinBtn)
        errorText = findViewById(R.id.errorText)

        unlockBtn.setOnClickListener { onUnlock() }
        forgotPinBtn.setOnClickListener { showForgotPinDialog() }

        val bioAvailable = AppLockManager.isBiometricEnabled(this) && BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_SUCCESS
        biometricBtn.visibility = if (bioAvailable) View.VISIBLE else View.GONE
        biometricBtn.setOnClickListener { showBiometricPrompt() }

        // Zpět nesmí zámek obejít — app jen odejde na pozadí, LockActivity zůstane nahoře.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })

        // Biometrie se nabídne sama jen jednou, ne po každém otočení obrazovky.
        if (bioAvailable && savedInstanceState == null) showBiometricPrompt()
    }

    private fun onUnlock() {
        val pin = pinInput.text.toString().trim()
        errorText.text = ""

        if (pin.length < 4) {
            errorText.text = getString(R.string.lock_err_too_short)
            return
        }
        if (!AppLockManager.verifyPin(this, pin)) {
            errorText.text = getString(R.string.lock_err_wrong_pin)
            pinInput.text.clear()
            return
        }
        unlock()
    }

    private fun unlock() {
        AppLockManager.markUnlocked(this)
        setResult(RESULT_OK)
        finish()
    }

    private fun showBiometricPrompt() {
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.d(TAG, "Biometrie OK – odemykám")
                    unlock()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Zrušení / "Použít PIN" taky chodí sem — uživatel pokračuje PINem.
                    Log.d(TAG, "Biometrie chyba $errorCode: $errString")
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.d(TAG, "Biometrie nerozpoznána")
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.lock_biometric_title))
            .setSubtitle(getString(R.string.lock_biometric_subtitle))
            .setNegativeButtonText(getString(R.string.lock_biometric_use_pin))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()

        prompt.authenticate(promptInfo)
    }

    private fun showForgotPinDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.lock_forgot_pin_title)
            .setMessage(R.string.lock_forgot_pin_msg)
            .setPositiveButton(R.string.btn_continue) { _, _ -> checkReset() }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    private fun checkReset() {
        errorText.text = getString(R.string.lock_checking_reset)
        AppLockManager.checkResetFromWeb(this) { applied ->
            // Activity mohla mezitím skončit — pak už není co aktualizovat.
            if (isFinishing || isDestroyed) return@checkResetFromWeb
            if (applied) {
                // PIN už smazal AppLockManager, relace je odemčená.
                Log.i(TAG, "PIN resetován z webu")
                Toast.makeText(this, R.string.lock_reset_success, Toast.LENGTH_LONG).show()
                setResult(RESULT_OK)
                finish()
            } else {
                errorText.text = getString(R.string.lock_reset_not_yet)
            }
        }
    }
}
