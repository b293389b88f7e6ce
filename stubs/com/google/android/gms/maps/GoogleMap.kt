/*
 * Stand-in for Google Maps' GoogleMap (play-services-maps draws only through Google Play services,
 * which no machine here has). Not a renderer: it keeps the markers, the map type, the camera and the
 * marker-click listener, and SupportMapFragment lists them as text.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

class GoogleMap internal constructor(internal val changed: () -> Unit) {
    interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    val markers = ArrayList<Marker>()
    var infoWindowMarker: Marker? = null
        internal set
    var camera: CameraUpdate? = null
        private set
    var mapType = MAP_TYPE_NORMAL
        set(value) {
            field = value
            changed()
        }
    private var markerClickListener: OnMarkerClickListener? = null

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(this, options)
        markers.add(marker)
        changed()
        return marker
    }

    fun clear() {
        markers.clear()
        infoWindowMarker = null
        changed()
    }

    /**
     * The camera takes the update at once, keeping only target and zoom, unlike Google Maps, whose
     * animateCamera moves the view over time.
     */
    fun animateCamera(update: CameraUpdate) {
        camera = update
        changed()
    }

    /** A tap on a marker: the listener first; unless it consumes the tap, the map opens the marker's info window and centres on it. */
    fun tap(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) != true) {
            marker.showInfoWindow()
            animateCamera(CameraUpdate(marker.position, camera?.zoom ?: 15f))
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_TERRAIN = 3
        const val MAP_TYPE_HYBRID = 4
    }
}
