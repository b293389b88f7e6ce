package com.ixrizo.MiniUbar.Services

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.maps.GoogleMap
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The cast fails when the latest dialog is no BottomSheetDialog, and the !! fails when the
     * sheet lacks the view.
     */
    private fun sheetText(id: Int) =
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<TextView>(id)!!.text.toString()

    @Test
    fun opensWithItsViewsAndPlacesTheDeviceAtItsFix() {
        val map = openMap()
        for (id in listOf(R.id.appbar, R.id.fragment, R.id.fab, R.id.faball, R.id.autocall, R.id.taxicall, R.id.cargocall, R.id.bottom_navigation_view)) {
            assertNotNull(map.findViewById<View>(id))
        }
        assertEquals("", map.supportActionBar!!.title)
        // Five items: the four map types and logout, all of which
        // optionsMenuSetsTheMapTypeAndLogsOut uses.
        assertEquals(5, map.findViewById<androidx.appcompat.widget.Toolbar>(R.id.appbar).menu.size())
        assertEquals(locationservice::class.java.name, shadowOf(map).nextStartedService.component!!.className)

        val gmap = map.gmap!!
        // single() also asserts that the device's marker is the only one right after opening.
        val device = gmap.markers.single()
        assertEquals("This Device : 1 MG Road", device.title)
        assertNotNull(device.icon)
        assertEquals(device.position, gmap.camera!!.target)
        assertEquals(12.97, device.position.latitude, 1e-9)
    }

    @Test
    fun refusedPermissionShowsTheFailureUntilLocateIsTappedWithIt() {
        val map = openMap(grant = false)
        // With permissions denied, the screen asked for them; the test answers with a denial for
        // each requested permission.
        val request = shadowOf(map).lastRequestedPermission
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Failed to get the current position", ShadowToast.getTextOfLatestToast())
        // Without permission none of these buttons adds a marker, which the empty marker list
        // checks after idling.
        for (button in listOf(R.id.faball, R.id.autocall, R.id.taxicall, R.id.cargocall)) {
            map.findViewById<View>(button).performClick()
        }
        idle()
        assertTrue(map.gmap!!.markers.isEmpty())

        // Granting only fine location is enough for fab to place the device at the fix from
        // openMap.
        shadowOf(map.application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        map.findViewById<View>(R.id.fab).performClick()
        idle()
        assertEquals(12.97, map.gmap!!.markers.single().position.latitude, 1e-9)
    }

    @Test
    fun myLocationAndTheDeviceMarkerOpenTheAddressSheet() {
        val map = openMap()
        map.findViewById<View>(R.id.fab).performClick()
        idle()
        assertEquals("This Device : 1 MG Road", map.gmap!!.markers.single().title)
        assertEquals("My Location : 1 MG Road", sheetText(R.id.myaddress))
        assertEquals("Bengaluru", sheetText(R.id.city_value))
        assertEquals("Karnataka", sheetText(R.id.state_value))
        assertEquals("India", sheetText(R.id.country_value))
        assertEquals("560001", sheetText(R.id.postal_value))

        // Clearing the dialogs first means the next sheetText can only find a sheet opened by the
        // marker tap.
        ShadowDialog.reset()
        // The tap goes through the map's marker-click listener, as a user's tap on the home marker
        // would.
        map.gmap!!.tap(map.home_marker!!)
        assertEquals("Bengaluru", sheetText(R.id.city_value))
    }

    @Test
    fun optionsMenuSetsTheMapTypeAndLogsOut() {
        val map = openMap()
        // Each menu id is paired with the map type it must set.
        val types = mapOf(R.id.satellite_map to GoogleMap.MAP_TYPE_SATELLITE, R.id.hybrid_map to GoogleMap.MAP_TYPE_HYBRID,
            R.id.terrain_map to GoogleMap.MAP_TYPE_TERRAIN, R.id.normal_map to GoogleMap.MAP_TYPE_NORMAL)
        for ((item, type) in types) {
            shadowOf(map).clickMenuItem(item)
            assertEquals(type, map.gmap!!.mapType)
        }

        // Logout signs out, starts LoginActivity and finishes the map, which the lines below check
        // in that order.
        shadowOf(map).clickMenuItem(R.id.logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(LoginActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        assertTrue(map.isFinishing)
        // Destroying the map leaves the process, with the login screen and the service, running.
        ReflectionHelpers.getField<ActivityController<*>>(shadowOf(map), "controller").destroy()
    }

    @Test
    fun bottomNavigationActs() {
        val map = openMap()
        val bar = map.findViewById<View>(R.id.bottom_navigation_view)
        // The bar must hold exactly one view with the given text, or single() fails; "+" is the
        // centre button, which acts as fab.
        fun tap(text: String) {
            val found = ArrayList<View>()
            bar.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
            found.single().performClick()
            idle()
        }
        // Seeding needs the signed-in uid, so it comes after openMap.
        seedRiders()
        tap("Riders-Section")
        // Three markers: the device and the two sharing riders with a position, 201 and 203.
        assertEquals(3, map.gmap!!.markers.size)

        tap("Instructions")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(map.getString(R.string.instructions), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        ShadowDialog.reset()
        tap("+")
        assertEquals("My Location : 1 MG Road", sheetText(R.id.myaddress))
    }
}
