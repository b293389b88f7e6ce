/*
 * Stand-ins for Google Maps' model classes (play-services-maps draws only through Google Play
 * services, which no machine here has): a marker holds what its options gave it and tells the map
 * when it changes.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap

/**
 * Values are kept as given, unlike Google Maps' LatLng, which clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null
    internal var snippet: String? = null
    internal var icon: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    val position: LatLng = options.position!!
    val title = options.title
    val snippet = options.snippet
    val icon = options.icon

    fun showInfoWindow() {
        map.infoWindowMarker = this
        map.changed()
    }

    fun remove() {
        map.markers.remove(this)
        if (map.infoWindowMarker == this) map.infoWindowMarker = null
        map.changed()
    }
}
