package com.ixrizo.MiniUbar.Services

import android.Manifest
import android.location.LocationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class locationserviceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun stored(uid: String): users? {
        var found: users? = null
        ShadowLooper.idleMainLooper()
        FirebaseDatabase.getInstance().reference.child("users/$uid").addListenerForSingleValueEvent(object : ValueEventListener {
            // getValue fills a users through its no-argument constructor; a missing node leaves
            // found null.
            override fun onDataChange(snapshot: DataSnapshot) { found = snapshot.getValue(users::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        ShadowLooper.idleMainLooper()
        return found
    }

    @Test
    fun publishesEachFixOfTheSignedInUser() {
        resetApp()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val uid = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "secret").result.user.uid
        val service = Robolectric.buildService(locationservice::class.java).create().startCommand(0, 1).get()
        // A foreground notification shows that onStartCommand got past both checks.
        assertNotNull(shadowOf(service).lastForegroundNotification)

        lm.simulateLocation(fix(12.5, 77.5))
        assertEquals("12.5", stored(uid)!!.getlatitudes())
        // 13.0 is written as "13.0" and 78.25 as "78.25", replacing the first fix.
        lm.simulateLocation(fix(13.0, 78.25))
        val user = stored(uid)!!
        assertEquals(listOf(uid, "13.0", "78.25"), listOf(user.getuid(), user.getlatitudes(), user.getlongitudes()))
    }

    @Test
    fun stopsItselfWithoutPermission() {
        resetApp()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "secret")
        val service = Robolectric.buildService(locationservice::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // No notification: stopSelf ran before startForeground.
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
