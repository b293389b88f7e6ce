/*
 * Stand-in for Firebase Authentication (firebase-auth is not served here, and sign-in is a remote
 * service): it signs in any non-empty email and password, checks no password, and keeps that user in
 * the process until signOut. The uid comes from the email, so it is the same each time.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Locale
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (email.isEmpty() || password.isEmpty()) {
            return Tasks.forException(IllegalArgumentException("Email and password must not be empty"))
        }
        val user = FirebaseUser(UUID.nameUUIDFromBytes(email.trim().lowercase(Locale.ROOT).toByteArray()).toString())
        currentUser = user
        // The task is already complete when returned, while Firebase's completes later, once the
        // server answers.
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
