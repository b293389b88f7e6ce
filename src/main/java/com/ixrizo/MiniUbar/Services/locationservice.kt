/*
 * onStartCommand checks for a user and for permission, then uses the listener field to tell a
 * first start from a repeat. A first start creates the notification channel, goes foreground and
 * registers one GPS listener that writes three children of the user's node on every fix. onDestroy
 * removes that same listener, so the field links start and stop.
 */
package com.ixrizo.MiniUbar.Services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

/**
 * Foreground service that publishes each GPS fix of this device under users/<uid>, as text, in the
 * fields that the map screen reads. Without location permission or a signed-in user it stops itself.
 */
class locationservice : Service() {
    private var listener: LocationListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Failing either check stops the service before it goes foreground, and START_NOT_STICKY
        // keeps the system from restarting it.
        if (uid == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start while a listener is registered returns here, so each fix is written
        // once and startForeground runs once.
        if (listener != null) return START_STICKY

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.location_channel), NotificationManager.IMPORTANCE_LOW)
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.location_sharing))
                .setSmallIcon(R.drawable.smartphone)
                .build()
        )

        val user = FirebaseDatabase.getInstance().reference.child("users").child(uid)
        // Each fix sets three children separately rather than replacing the node, so other
        // children such as phone, type and share are left as they are. For a fix at 13.0, 78.25
        // the node gets "13.0" and "78.25".
        val publish = LocationListener { location ->
            user.child("uid").setValue(uid)
            user.child("latitudes").setValue(location.latitude.toString())
            user.child("longitudes").setValue(location.longitude.toString())
        }
        // Minimum time 0 and distance 0 ask for every GPS fix; the listener is stored first so
        // onDestroy can find it.
        listener = publish
        (getSystemService(LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, publish)
        return START_STICKY
    }

    override fun onDestroy() {
        // If the start never passed its checks, listener is null and nothing is removed.
        listener?.let { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL = "location"
        const val NOTIFICATION_ID = 1
    }
}
