// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth

abstract class FirebaseUser {
    abstract val uid: String
    abstract val email: String?
}
