/*
 * onCreate asks the shared FirebaseAuth instance for a current user before any layout is inflated,
 * so a signed-in user is forwarded without the form ever showing. Otherwise the sign-in button
 * reads both fields, refuses an empty one with a toast, and passes the rest to
 * signInWithEmailAndPassword, whose completion either opens the map or shows the failure text.
 * openMap starts MainActivity and also finishes this activity, so Back from the map does not
 * return here.
 */
package com.ixrizo.MiniUbar.Services

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth

/**
 * The app's start: a signed-in user goes straight on to the map, anyone else signs in here.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val firebaseAuth = FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser != null) {
            openMap()
            return
        }
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.signin).setOnClickListener {
            // The email is trimmed but the password is not, so spaces typed in a password are sent
            // as part of it.
            val email = findViewById<EditText>(R.id.email).text.toString().trim()
            val password = findViewById<EditText>(R.id.password).text.toString()
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    openMap()
                } else {
                    Toast.makeText(this, getString(R.string.login_failed, task.exception?.message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun openMap() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
