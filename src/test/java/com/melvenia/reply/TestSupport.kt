package com.melvenia.reply

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Hostitel (Robolectric) a "webová aplikace" (zápisy přes API zástupných tříd Firebase). */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("MelveNiaReply", Context.MODE_PRIVATE)
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /** Část hostitele: to, co by jinak spustily content providery z manifestu. */
    fun host() {
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        FirebaseAuth.getInstance().signOut()
        // Bez vlastního serveru testu míří kontrola aktualizací na zavřený port tohoto stroje
        System.setProperty("updateBaseUrl", "http://127.0.0.1:9")
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Počká na práci v Dispatchers.IO (skutečná vlákna) a mezitím pouští hlavní looper. */
    fun waitFor(what: String = "podmínka", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Nesplněno do 5 s: $what")
    }

    fun profile(id: String = "p1", vararg fields: Pair<String, Any?>): Map<String, Any?> =
        mapOf("id" to id, "name" to "Ordinace", "phoneNumber" to "+420777111222",
            "defaultMessage" to "Nemohu to vzít, ozvu se.") + fields

    /** Web: účet + dokument user_settings/{uid}. Vrací uid; uživatel zůstává přihlášen. */
    fun owner(profiles: List<Map<String, Any?>>, vararg settings: Pair<String, Any?>, password: String = "heslo123"): String {
        val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).result.user!!.uid
        db.collection("user_settings").document(uid).set(mapOf("profiles" to profiles) + settings)
        return uid
    }

    val email: String get() = FirebaseAuth.getInstance().currentUser!!.email!!

    /** Telefon spárovaný jako po MainActivity.finishPairing; cache ještě neobnovená. */
    fun paired(ownerId: String, profileId: String = "p1") {
        prefs.edit().putString("ownerId", ownerId).putString("profileId", profileId).commit()
        staleCache()
    }

    /** Jako by od posledního načtení profilu uplynulo víc než 5 minut. */
    fun staleCache() {
        SettingsCache::class.java.getDeclaredField("refreshedAt").apply { isAccessible = true }.setLong(null, 0L)
    }

    fun doc(collection: String, vararg ids: String): Map<String, Any?>? {
        var ref = db.collection(collection).document(ids[0])
        for (i in 1 until ids.size step 2) ref = ref.collection(ids[i]).document(ids[i + 1])
        return ref.get().result.data
    }

    /** Záznamy sms_history/{owner}/messages. */
    fun history(ownerId: String): List<Map<String, Any?>> =
        db.collection("sms_history").document(ownerId).collection("messages").get().result
            .documents.map { it.data!! }
}
