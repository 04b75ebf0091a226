// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(message: String) : FirebaseException(message)

class FirebaseAuthInvalidUserException(message: String) : FirebaseAuthException(message)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)
