/*
 * Checks the subscription gate against Firestore data: refresh(force = true) copies status and
 * validUntil into local state, and isActive, status and daysLeft read from it. The results place
 * the grace period after expiry between 3.5 and 4.5 days, and "blocked" closes the gate even when
 * validUntil lies in the future. Expiry notifications are limited to one per day.
 */
package com.melvenia.reply

import android.app.NotificationManager
import com.google.firebase.Timestamp
import com.melvenia.reply.TestSupport.app
import com.melvenia.reply.TestSupport.owner
import com.melvenia.reply.TestSupport.profile
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionGateTest {

    private val day = 86_400_000L

    @Before fun setUp() = TestSupport.host()

    /** Web zapíše předplatné, aplikace ho vynuceně načte. */
    private fun refreshWith(status: String, validUntilInDays: Double) {
        // Fractional days become milliseconds, e.g. 9.5 × 86,400,000 = 820,800,000 ms from now.
        val until = Timestamp(Date(System.currentTimeMillis() + (validUntilInDays * day).toLong()))
        // Each call creates a new owner and signs it in, so every refresh reads a fresh document.
        val uid = owner(listOf(profile()), "subscription" to mapOf("status" to status, "validUntil" to until))
        SubscriptionGate.refresh(app, uid, force = true)
        TestSupport.idle()
    }

    @Test fun refreshStoresSubscriptionAndGateHonoursGraceAndBlock() {
        // With no stored subscription at all, the gate stays open.
        assertTrue("bez záznamu", SubscriptionGate.isActive(app))

        refreshWith("active", 9.5)
        assertEquals("active", SubscriptionGate.status(app))
        // 9.5 days left reads as 10, and later −3.5 reads as −3. Both fit rounding up.
        assertEquals(10, SubscriptionGate.daysLeft(app))
        assertTrue(SubscriptionGate.isActive(app))

        refreshWith("expired", -3.5)
        assertEquals("expired", SubscriptionGate.status(app))
        assertEquals(-3, SubscriptionGate.daysLeft(app))
        assertTrue("v odkladné lhůtě", SubscriptionGate.isActive(app))

        refreshWith("expired", -4.5)
        assertFalse("po odkladné lhůtě", SubscriptionGate.isActive(app))
        // "blocked" closes the gate even with 30 days remaining.
        refreshWith("blocked", 30.0)
        assertFalse("blocked", SubscriptionGate.isActive(app))
    }

    @Test fun expiryNotificationAtMostOnceADay() {
        val nm = app.getSystemService(NotificationManager::class.java)
        SubscriptionGate.notifyExpired(app)
        assertEquals(app.getString(R.string.sub_expired_title),
            shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        nm.cancelAll() // uživatel oznámení zavřel; druhé volání týž den ho znovu neukáže
        SubscriptionGate.notifyExpired(app)
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}
