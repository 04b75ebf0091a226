// Stand-in for Firebase Auth (not served by any registry here): in-memory email/password accounts, only the members the app calls.
package com.google.firebase.auth.ktx

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.ktx.Firebase

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
