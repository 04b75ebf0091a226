/*
 * Sends a text message through the platform's default SmsManager. The number of parts that
 * SmsMessage.calculateLength reports for the text decides between single and multipart sending.
 */
package com.melvenia.reply

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log

object SmsHelper {

    private const val TAG = "SmsHelper"

    /** Odešle SMS; text delší než jedna SMS pošle po částech. */
    fun sendSms(context: Context, phoneNumber: String, message: String) {
        @Suppress("DEPRECATION")
        val smsManager = SmsManager.getDefault()
        // [0] = počet částí, které text zabere
        val partCount = SmsMessage.calculateLength(message, false)[0]
        // With more than one part, divideMessage splits the text and it goes out as one multipart
        // send; otherwise sendTextMessage is used. No sent or delivery intents are passed in
        // either case, so the result is never reported back.
        if (partCount > 1) {
            smsManager.sendMultipartTextMessage(phoneNumber, null, smsManager.divideMessage(message), null, null)
        } else {
            smsManager.sendTextMessage(phoneNumber, null, message, null, null)
        }
        Log.d(TAG, "SMS odeslána na $phoneNumber (částí: $partCount)")
    }
}
