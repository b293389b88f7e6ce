/*
 * One test walks sign-in in order. A missing password gets the empty-field toast and no
 * navigation, and a complete form leads to MainActivity. A second sign-in with another password
 * keeps the same uid, and a fresh launch while signed in ends on the map.
 */
package com.ixrizo.MiniUbar.Services

import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun signsInToTheMapAndRefusesAnEmptyField() {
        resetApp()
        val login = launch() as LoginActivity
        login.findViewById<EditText>(R.id.email).setText(EMAIL)
        login.findViewById<android.view.View>(R.id.signin).performClick()
        assertEquals(login.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)

        login.findViewById<EditText>(R.id.password).setText("secret")
        login.findViewById<android.view.View>(R.id.signin).performClick()
        // The completion listener runs through the main looper, so it must be idled before the
        // started activity is read.
        ShadowLooper.idleMainLooper()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid

        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "other")
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(MainActivity::class.java, launch().javaClass)
    }
}
