/*
 * Stand-in for Google Maps' SupportMapFragment (play-services-maps draws only through Google Play
 * services, which no machine here has). Its view lists the map plainly: type and camera, then one row
 * a marker (icon, title, snippet; bold where its info window is open); a tap on a row is a tap on
 * that marker.
 */
package com.google.android.gms.maps

import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val map = GoogleMap { render() }
    private val waiting = ArrayList<OnMapReadyCallback>()
    private var rows: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        render()
        return ScrollView(inflater.context).apply { addView(rows) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Handler(Looper.getMainLooper()).post { ready() }
    }

    /** As the real map, the callback runs later on the main thread, once the view exists. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        waiting.add(callback)
        if (view != null) Handler(Looper.getMainLooper()).post { ready() }
    }

    private fun ready() {
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach { it.onMapReady(map) }
    }

    private fun render() {
        val rows = rows ?: return
        rows.removeAllViews()
        val camera = map.camera
        rows.addView(TextView(rows.context).apply {
            text = "Map type ${map.mapType}" +
                (if (camera == null) "" else ", camera ${camera.target.latitude}, ${camera.target.longitude} zoom ${camera.zoom}")
        })
        for (marker in map.markers) {
            rows.addView(TextView(rows.context).apply {
                text = listOfNotNull(marker.title, marker.snippet).joinToString("\n")
                if (marker == map.infoWindowMarker) setTypeface(null, Typeface.BOLD)
                // A marker with no icon gets no picture in its row, unlike Google Maps, which
                // draws the default pin.
                val icon = marker.icon?.let { BitmapDrawable(resources, it.bitmap) }
                setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                setOnClickListener { map.tap(marker) }
            })
        }
    }
}
