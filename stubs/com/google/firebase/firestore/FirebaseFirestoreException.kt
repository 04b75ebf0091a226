// Stand-in for Cloud Firestore (not served by any registry here): in-memory, only the members the app calls.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException(message: String) : FirebaseException(message)
