package com.melvenia.reply

import android.content.Context
import android.telephony.SmsManager
import android.util.Log

object SmsHelper {

    private const val TAG = "SmsHelper"

    /** Odešle SMS; delší text rozdělí na více částí. */
    fun sendSms(context: Context, phoneNumber: String, message: String) {
        @Suppress("DEPRECATION")
        val smsManager = SmsManager.getDefault()
        val parts = smsManager.divideMessage(message)
        if (parts.size > 1) {
            smsManager.sendMultipartTextMessage(phoneNumber, null, parts, null, null)
        } else {
            smsManager.sendTextMessage(phoneNumber, null, message, null, null)
        }
        Log.d(TAG, "SMS odeslána na $phoneNumber (${parts.size} část/i)")
    }
}
