package com.ixrizo.MiniUbar.Services

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

const val EMAIL = "me@example.com"

/** The stand-ins keep their state for the whole JVM: each test starts signed out, with no users. */
fun resetApp() {
    FirebaseAuth.getInstance().signOut()
    // A null write at the root empties the whole tree.
    FirebaseDatabase.getInstance().reference.setValue(null)
}

fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat
    longitude = lng
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
}

/** The address of every fix (ShadowGeocoder's is set per Geocoder, and the app makes a new one each time). */
@Implements(Geocoder::class)
class AddressGeocoder {
    /**
     * Latitude, longitude and maxResults are ignored: every point gives the same single address,
     * which is why the tests expect one address in every title and sheet.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = listOf(Address(Locale.US).apply {
        setAddressLine(0, "1 MG Road")
        locality = "Bengaluru"
        adminArea = "Karnataka"
        countryName = "India"
        postalCode = "560001"
    })
}

/** Signed in from the launcher, with location on, a fix and an address: the map screen as the app opens it. */
fun openMap(grant: Boolean = true): MainActivity {
    resetApp()
    val app = RuntimeEnvironment.getApplication()
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val lm = shadowOf(app.getSystemService(LocationManager::class.java))
    // Location on, GPS enabled and a fix at 12.97, 77.59 are all set before launch, so the map
    // finds a position at once; the map tests check that latitude.
    lm.setLocationEnabled(true)
    lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    lm.simulateLocation(fix(12.97, 77.59))
    // Signing in first makes LoginActivity forward at once, so launch ends on MainActivity;
    // otherwise the cast fails.
    FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "secret")
    return launch() as MainActivity
}

/** users/: this user itself, a sharing auto rickshaw and taxi, a cargo rickshaw not sharing, a sharing user who is no rider, a sharing taxi with no position yet. */
fun seedRiders() {
    val me = FirebaseAuth.getInstance().currentUser!!.uid
    // RidersTest expects only "a" (201) and "c" (203) as riders. "b" is no rider, "d" does not
    // share and "e" has no position, while the first entry is this device itself.
    val all = listOf(
        users(me, "100", "Rider- Taxi", "ON", "12.97", "77.59"),
        users("a", "201", "Rider- Auto Rickshaw", "ON", "12.98", "77.60"),
        users("b", "202", "Passenger", "ON", "12.99", "77.61"),
        users("c", "203", "Rider- Taxi", "ON", "12.96", "77.58"),
        users("d", "204", "Rider- Cargo Rickshaw", "OFF", "12.95", "77.57"),
        users("e", "205", "Rider- Taxi", "ON")
    )
    FirebaseDatabase.getInstance().reference.child("users").setValue(all.associateBy { it.getuid() })
}
