/*
 * Stand-in for the AirLocation library (not served here): a small working replacement over Android's
 * LocationManager. It asks for the location permission when it is missing and it is asked to, then
 * hands the device's current fix to Callbacks.onSuccess, or the reason it has none to onFailed.
 */
package mumayank.com.airlocationlibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/**
 * Construction checks the permission at once: locating starts if either location permission is
 * granted, else a request goes out or PERMISSION_REFUSED is reported. The activity must forward
 * both result callbacks; each ignores other request codes, and locate() prefers GPS when enabled,
 * else the network provider.
 */
class AirLocation(
    private val activity: Activity,
    shouldWeRequestPermissions: Boolean,
    private val shouldWeRequestOptimization: Boolean,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun onSuccess(location: Location)
        fun onFailed(locationFailedEnum: LocationFailedEnum)
    }

    enum class LocationFailedEnum { PERMISSION_REFUSED, LOCATION_OFF, NO_FIX }

    private val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    init {
        when {
            granted() -> locate()
            shouldWeRequestPermissions -> ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE)
            else -> callbacks.onFailed(LocationFailedEnum.PERMISSION_REFUSED)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        if (granted()) locate() else callbacks.onFailed(LocationFailedEnum.PERMISSION_REFUSED)
    }

    /** Back from the location settings that locate() opened. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) return
        if (LocationManagerCompat.isLocationEnabled(manager)) locate()
        else callbacks.onFailed(LocationFailedEnum.LOCATION_OFF)
    }

    private fun granted() = PERMISSIONS.any {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    private fun locate() {
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            if (shouldWeRequestOptimization) {
                activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE)
            } else {
                callbacks.onFailed(LocationFailedEnum.LOCATION_OFF)
            }
            return
        }
        val provider = if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        LocationManagerCompat.getCurrentLocation(manager, provider, null, ContextCompat.getMainExecutor(activity)) {
            if (it != null) callbacks.onSuccess(it) else callbacks.onFailed(LocationFailedEnum.NO_FIX)
        }
    }

    private companion object {
        const val REQUEST_CODE = 1235
        val PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
