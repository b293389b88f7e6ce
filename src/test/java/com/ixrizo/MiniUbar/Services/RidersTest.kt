/*
 * press clicks one map button and runs posted work. It then lists each marker by its snippet or,
 * failing that, its title. The tests compare those lists with the riders that seedRiders wrote.
 */
package com.ixrizo.MiniUbar.Services

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RidersTest {
    private fun press(map: MainActivity, button: Int): List<String?> {
        map.findViewById<android.view.View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The device marker has no snippet, so its title is listed; a rider shows as kind and
        // phone, such as "Taxi:203".
        return map.gmap!!.markers.map { it.snippet ?: it.title }
    }

    @Test
    fun eachButtonShowsItsSharingRiders() {
        val map = openMap()
        seedRiders()
        val device = "This Device : 1 MG Road"
        // faball shows every sharing rider with a position; "d" is a cargo rickshaw but shares
        // OFF, so cargocall leaves only the device.
        assertEquals(listOf(device, "Auto Rickshaw:201", "Taxi:203"), press(map, R.id.faball))
        assertEquals(listOf(device, "Auto Rickshaw:201"), press(map, R.id.autocall))
        assertEquals(listOf(device, "Taxi:203"), press(map, R.id.taxicall))
        assertEquals(listOf(device), press(map, R.id.cargocall))
    }

    @Test
    fun tappingARiderShowsItsOwnPhoneAndCalls() {
        val map = openMap()
        seedRiders()
        press(map, R.id.faball)
        // drop(1) skips the device, which is first in the list here.
        for (marker in map.gmap!!.markers.drop(1)) {
            map.gmap!!.tap(marker)
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            assertEquals("Rider is  Available", sheet.findViewById<TextView>(R.id.availableop)!!.text.toString())
            // A rider marker's title is its phone, and the sheet's phnty field shows the same.
            assertEquals(marker.title, sheet.findViewById<EditText>(R.id.phnty)!!.text.toString())
            sheet.findViewById<Button>(R.id.calluser)!!.performClick()
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in and places no
            // call itself.
            val dial = shadowOf(map).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:${marker.title}", dial.dataString)
        }
    }

    @Test
    fun withNoRiderSharingOnlyTheDeviceStays() {
        val map = openMap()
        for (button in listOf(R.id.faball, R.id.autocall, R.id.taxicall, R.id.cargocall)) {
            // No riders were seeded and openMap emptied the database, so each button leaves only
            // the device.
            assertEquals(1, press(map, button).size)
        }
        // A marker that belongs to no rider answers with the no-riders toast.
        map.gmap!!.tap(map.gmap!!.addMarker(com.google.android.gms.maps.model.MarkerOptions()
            .position(com.google.android.gms.maps.model.LatLng(1.0, 1.0))))
        assertEquals("No Riders on the map", ShadowToast.getTextOfLatestToast())
    }
}
