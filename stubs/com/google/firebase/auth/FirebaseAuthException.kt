// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** [errorCode] is the SDK's code, e.g. "ERROR_USER_NOT_FOUND". */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
