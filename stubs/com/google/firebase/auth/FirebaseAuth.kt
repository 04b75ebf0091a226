// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

/** Process-wide accounts (email -> uid and password) and the signed-in user. */
class FirebaseAuth private constructor() {

    /** Called on the main thread when added, and after every sign-in and sign-out. */
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private class Account(val user: FirebaseUser, val password: String)

    private data class User(override val uid: String, override val email: String?) : FirebaseUser()

    private class Result(override val user: FirebaseUser?) : AuthResult

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        get() = synchronized(lock) { field }
        private set

    /** Creates an account with a new random 28-character uid and signs it in. */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        // Firebase rejects malformed emails and passwords under six characters; this stub accepts
        // any non-empty pair.
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        val key = email.trim().lowercase()
        val user = synchronized(lock) {
            if (key in accounts) {
                // Firebase fails here with FirebaseAuthUserCollisionException, a subclass; this
                // stub gives the base FirebaseAuthException.
                return Tasks.forException(
                    FirebaseAuthException("The email address is already in use by another account.")
                )
            }
            User(newUid(), key).also {
                accounts[key] = Account(it, password)
                signIn(it)
            }
        }
        // Returned already complete, whereas Firebase's task completes later, after a network
        // call.
        return Tasks.forResult(Result(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "Given String is empty or null" }
        val user = synchronized(lock) {
            val account = accounts[email.trim().lowercase()] ?: return Tasks.forException(
                FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier. The user may have been deleted."
                )
            )
            if (account.password != password) {
                return Tasks.forException(
                    FirebaseAuthInvalidCredentialsException(
                        "The password is invalid or the user does not have a password."
                    )
                )
            }
            account.user.also { signIn(it) }
        }
        return Tasks.forResult(Result(user))
    }

    fun signOut() {
        synchronized(lock) {
            currentUser = null
            listeners.toList().forEach(::deliver)
        }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(lock) {
            listeners += listener
            deliver(listener)
        }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        synchronized(lock) { listeners -= listener }
    }

    private fun signIn(user: FirebaseUser) {
        currentUser = user
        listeners.toList().forEach(::deliver)
    }

    /** Posts to the main thread; skipped if the listener was removed in the meantime. */
    private fun deliver(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (synchronized(lock) { listener in listeners }) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val instance = FirebaseAuth()
        private val random = SecureRandom()
        private const val UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        private fun newUid(): String = String(CharArray(28) { UID_CHARS[random.nextInt(UID_CHARS.length)] })
    }
}
