/*
 * Walks the user through setting a PIN as a small state machine driven by one button. An optional
 * old-PIN check comes first when an existing lock is being changed, then a new PIN is entered,
 * then it is confirmed. The current stage lives in step and the first entry in firstPin, and every
 * press of the next button runs onNext for the current stage. A confirmed PIN is saved through
 * AppLockManager, biometrics are then offered if the device supports them, and the activity ends
 * with RESULT_OK, while cancel ends it with RESULT_CANCELED.
 */
package com.melvenia.reply

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager

class PinSetupActivity : AppCompatActivity() {

    private lateinit var pinInput: EditText
    private lateinit var nextBtn: Button
    private lateinit var cancelBtn: Button
    private lateinit var subtitle: TextView
    private lateinit var errorText: TextView
    private lateinit var titleView: TextView

    private var changeMode = false

    private enum class Step { OLD_PIN, NEW_PIN, CONFIRM }
    private var step = Step.NEW_PIN
    /**
     * Keeps the accepted NEW_PIN entry until CONFIRM compares against it, and it is replaced each
     * time a new PIN passes validation.
     */
    private var firstPin = ""

    companion object {
        /**
         * When this boolean intent extra is true and a lock is already enabled, the flow begins by
         * verifying the current PIN.
         */
        const val EXTRA_CHANGE_MODE = "change_mode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin_setup)
        supportActionBar?.hide()

        pinInput = findViewById(R.id.pinInput)
        nextBtn = findViewById(R.id.nextBtn)
        cancelBtn = findViewById(R.id.cancelBtn)
        subtitle = findViewById(R.id.setupSubtitle)
        errorText = findViewById(R.id.errorText)
        titleView = findViewById(R.id.setupTitle)

        changeMode = intent.getBooleanExtra(EXTRA_CHANGE_MODE, false)

        // Change mode without an enabled lock falls through to a plain first setup, leaving the
        // title at its layout value.
        if (changeMode && AppLockManager.isLockEnabled(this)) {
            // Režim změny PINu: nejdřív se ověří starý PIN
            step = Step.OLD_PIN
            titleView.text = getString(R.string.pin_change_title)
            subtitle.text = getString(R.string.pin_change_subtitle_step_old)
        } else {
            step = Step.NEW_PIN
            subtitle.text = getString(R.string.pin_setup_subtitle_step1)
        }

        nextBtn.setOnClickListener { onNext() }
        cancelBtn.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun onNext() {
        val pin = pinInput.text.toString().trim()
        errorText.text = ""

        when (step) {
            Step.OLD_PIN -> {
                // A wrong old PIN keeps step at OLD_PIN and empties the field so the user can try
                // again.
                if (!AppLockManager.verifyPin(this, pin)) {
                    errorText.text = getString(R.string.pin_change_err_old_wrong)
                    pinInput.text.clear()
                    return
                }
                step = Step.NEW_PIN
                subtitle.text = getString(R.string.pin_setup_subtitle_step1)
                pinInput.text.clear()
            }

            Step.NEW_PIN -> {
                // Only 4 to 6 digits pass, after the trim that removes surrounding spaces, so
                // "12a4" fails the digit test and "1234567" fails the length test.
                if (pin.length !in 4..6 || !pin.all { it.isDigit() }) {
                    errorText.text = getString(R.string.pin_err_invalid)
                    return
                }
                if (isWeakPin(pin)) {
                    errorText.text = getString(R.string.pin_err_weak)
                    return
                }
                firstPin = pin
                step = Step.CONFIRM
                subtitle.text = getString(R.string.pin_setup_subtitle_step2)
                pinInput.text.clear()
            }

            Step.CONFIRM -> {
                if (pin != firstPin) {
                    errorText.text = getString(R.string.pin_err_mismatch)
                    pinInput.text.clear()
                    // A mismatch sends the flow back to NEW_PIN, so both entries must be typed
                    // again.
                    step = Step.NEW_PIN
                    subtitle.text = getString(R.string.pin_setup_subtitle_step1)
                    return
                }
                // If setupPin reports failure, step stays at CONFIRM and the next press retries
                // against the same firstPin.
                val ok = AppLockManager.setupPin(this, pin)
                if (ok) {
                    Toast.makeText(this, R.string.pin_setup_success, Toast.LENGTH_SHORT).show()
                    offerBiometric()
                } else {
                    errorText.text = getString(R.string.pin_err_invalid)
                }
            }
        }
    }

    private fun isWeakPin(pin: String): Boolean {
        // Všechny číslice stejné, nebo souvislá vzestupná či sestupná řada
        if (pin.toSet().size == 1) return true
        // Char subtraction gives the code difference, so for "1234" each pair differs by 1 and the
        // PIN counts as ascending, "9876" counts as descending, and "1357" passes.
        val ascending = pin.zipWithNext().all { (a, b) -> b - a == 1 }
        val descending = pin.zipWithNext().all { (a, b) -> a - b == 1 }
        return ascending || descending
    }

    private fun offerBiometric() {
        val bioMgr = BiometricManager.from(this)
        val available = bioMgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS

        // Without usable weak-class biometrics the prompt is skipped and setup finishes at once.
        if (!available) {
            setResult(RESULT_OK)
            finish()
            return
        }

        // The dialog cannot be dismissed, so the user has to pick an answer, and either answer
        // stores the biometric preference and finishes with RESULT_OK.
        AlertDialog.Builder(this)
            .setTitle(R.string.pin_biometric_offer_title)
            .setMessage(R.string.pin_biometric_offer_msg)
            .setPositiveButton(R.string.btn_yes) { _, _ ->
                AppLockManager.setBiometricEnabled(this, true)
                Toast.makeText(this, R.string.pin_biometric_enabled, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
            .setNegativeButton(R.string.btn_no) { _, _ ->
                AppLockManager.setBiometricEnabled(this, false)
                setResult(RESULT_OK)
                finish()
            }
            .setCancelable(false)
            .show()
    }
}
