package com.melvenia.reply

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * Dialog "Zabezpečení" z menu MainActivity — zapnutí zámku, nebo (když je zapnutý)
 * změna PINu, timeout, biometrie a vypnutí zámku.
 */
fun showSecuritySettings(activity: AppCompatActivity) {
    if (!AppLockManager.isLockEnabled(activity)) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.menu_security)
            .setMessage(R.string.security_status_disabled)
            .setPositiveButton(R.string.security_enable) { _, _ ->
                activity.startActivity(Intent(activity, PinSetupActivity::class.java))
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
        return
    }

    val biometricOn = AppLockManager.isBiometricEnabled(activity)
    val items = arrayOf(
        activity.getString(R.string.security_change_pin),
        activity.getString(R.string.security_timeout_label, AppLockManager.getTimeoutMinutes(activity)),
        activity.getString(if (biometricOn) R.string.security_biometric_off else R.string.security_biometric_on),
        activity.getString(R.string.security_disable),
    )

    AlertDialog.Builder(activity)
        .setTitle(R.string.menu_security)
        .setItems(items) { _, which ->
            when (which) {
                0 -> activity.startActivity(
                    Intent(activity, PinSetupActivity::class.java)
                        .putExtra(PinSetupActivity.EXTRA_CHANGE_MODE, true)
                )
                1 -> showTimeoutDialog(activity)
                2 -> {
                    AppLockManager.setBiometricEnabled(activity, !biometricOn)
                    if (biometricOn) {
                        Toast.makeText(activity, R.string.security_biometric_off_toast, Toast.LENGTH_SHORT).show()
                    }
                }
                3 -> showDisableLockDialog(activity)
            }
        }
        .setNegativeButton(R.string.btn_cancel, null)
        .show()
}

private fun showTimeoutDialog(activity: AppCompatActivity) {
    val choices = AppLockManager.TIMEOUT_CHOICES
    val labels = choices.map { activity.getString(R.string.security_timeout_choice, it) }.toTypedArray()
    // Neznámá uložená hodnota = nic nezaškrtnuto (-1).
    val checked = choices.indexOf(AppLockManager.getTimeoutMinutes(activity))

    AlertDialog.Builder(activity)
        .setTitle(R.string.security_timeout_title)
        .setSingleChoiceItems(labels, checked) { dialog, which ->
            AppLockManager.setTimeoutMinutes(activity, choices[which])
            Toast.makeText(activity, R.string.security_timeout_saved, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        .setNegativeButton(R.string.btn_cancel, null)
        .show()
}

private fun showDisableLockDialog(activity: AppCompatActivity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.security_disable_confirm_title)
        .setMessage(R.string.security_disable_confirm_msg)
        .setPositiveButton(R.string.btn_disable) { _, _ ->
            AppLockManager.removeLock(activity)
            Toast.makeText(activity, R.string.security_disabled_toast, Toast.LENGTH_SHORT).show()
        }
        .setNegativeButton(R.string.btn_cancel, null)
        .show()
}
