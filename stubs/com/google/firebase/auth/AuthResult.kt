// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
