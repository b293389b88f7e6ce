/*
 * Shows a Google map centred on the device and lets the user plot other riders read from the
 * Firebase Realtime Database users node. The map arrives asynchronously in onMapReady, which
 * stores it in gmap and starts an AirLocation request. That request's success callback fills lat1,
 * lng1 and ll, reverse-geocodes them through myaddress into the cached address fields, and redraws
 * home_marker. The four filter buttons clear the map, redraw the device marker at ll, and read all
 * users once, adding one marker per accepted rider while keeping markerall and userslist
 * index-aligned. onMarkerClick relies on that alignment to open a rider's bottom sheet, and a tap
 * on home_marker opens the device's own address sheet instead.
 */
package com.ixrizo.MiniUbar.Services

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.luseen.spacenavigation.SpaceItem
import com.luseen.spacenavigation.SpaceNavigationView

import java.io.IOException
import java.util.Locale

import mumayank.com.airlocationlibrary.AirLocation

import org.json.JSONObject

/**
 * The activity is its own map-ready, click and marker-click listener, so one instance handles the
 * map callback, every floating button and every marker tap through the methods below.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener,
    GoogleMap.OnMarkerClickListener {
    private lateinit var list: ArrayList<JSONObject>
    /**
     * Holds the rider markers drawn by the latest filter button. Entry i is the marker for
     * userslist[i], and onMarkerClick depends on that pairing to find the tapped rider.
     */
    private lateinit var markerall: ArrayList<Marker>
    /**
     * Holds the rider records shown on the map, in the same order as markerall. Every filter
     * button clears both lists before filling them again, so they describe only the current map.
     */
    private lateinit var userslist: ArrayList<users>
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    private lateinit var mapFragment: SupportMapFragment
    /**
     * Created in onMapReady and again on each fab tap. The permission and activity result
     * callbacks forward to whichever instance was assigned last.
     */
    lateinit var airloc: AirLocation
    /**
     * Holds the address line from the latest successful myaddress call. It is used in the device
     * marker title and in the details sheet, and it is cleared when geocoding yields no usable
     * address.
     */
    var myaddressnow = ""
    private var lat2: Double? = 0.0
    /**
     * mcity, mstate, mcountry and mpostalCode are cached by myaddress together with myaddressnow,
     * and mydetails only displays them; it never geocodes itself.
     */
    private var mcity = ""
    private var mstate = ""
    private var mcountry = ""
    private var mpostalCode = ""
    private var lng2 = 0.0
    /**
     * Read once in onCreate. The filter buttons dereference it with !!, so they assume a user is
     * signed in when they are tapped.
     */
    var firebaseUser: FirebaseUser? = null

    /**
     * Device position used for home_marker and the camera. Only the AirLocation success callbacks
     * set it; the LocationManager listener in askforlocations updates lat1 and lng1 but not this
     * field.
     */
    lateinit var ll: LatLng
    /**
     * Latest device coordinates. Both the AirLocation callbacks and the GPS listener write them,
     * and myaddress reads them instead of taking a location argument.
     */
    var lat1 = 0.0
    var lng1 = 0.0
    /**
     * Stays null until onMapReady runs. The menu items use ?. on it and the buttons check it, so
     * taps before the map is ready change nothing on the map.
     */
    var gmap: GoogleMap? = null
    /**
     * The device marker. It is removed and re-added on each location fix, and re-added after every
     * gmap.clear() in the filter buttons, because clear() removes it too.
     */
    var home_marker: Marker? = null
    private var trackmarker1: Marker? = null

    /**
     * Builds the screen and wires every listener. The map, and with it the first AirLocation
     * request, only arrives later through getMapAsync and onMapReady.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        toolbar = findViewById(R.id.appbar)
        setSupportActionBar(toolbar)

        mapFragment =
            supportFragmentManager.findFragmentById(R.id.fragment) as SupportMapFragment

        // getMapAsync hands the map to onMapReady on the main thread once it is ready; until then
        // gmap stays null.
        mapFragment.getMapAsync(this)

        val button = findViewById<FloatingActionButton>(R.id.fab)
        button.setOnClickListener(this)

        // The marker and user lists are created here, before any button can be tapped, because the
        // filter branches clear and fill them without checking.
        userslist = ArrayList()
        markerall = ArrayList()

        findViewById<FloatingActionButton>(R.id.faball).setOnClickListener(this)

        findViewById<FloatingActionButton>(R.id.cargocall).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.autocall).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.taxicall).setOnClickListener(this)

        // Any exception thrown while starting the location service is swallowed, so the map screen
        // opens whether or not the service starts.
        try {
            startForegroundService(Intent(this, locationservice::class.java))
        } catch (e: Exception) {

        }

        list = ArrayList()
        // First call into askforlocations; onStart and onResume call it again each time the
        // activity comes back to the foreground.
        askforlocations()

        val spaceNavigationView = findViewById<SpaceNavigationView>(R.id.bottom_navigation_view)
        // The bottom bar restores its state from savedInstanceState before its two items are
        // added, and its taps are handled by SpaceClickListener.
        spaceNavigationView.initWithSaveInstanceState(savedInstanceState)
        spaceNavigationView.addSpaceItem(SpaceItem("Riders-Section", R.drawable.bike))
        spaceNavigationView.addSpaceItem(
            SpaceItem(
                "Instructions",
                R.drawable.ins
            )
        )


        spaceNavigationView.setSelected(false)

        val firebaseAuth = FirebaseAuth.getInstance()
        // currentUser is null when no one is signed in; the value is not refreshed later in this
        // activity.
        firebaseUser = firebaseAuth.currentUser

        spaceNavigationView.setSpaceOnClickListener(
            SpaceClickListener(
                this,
                spaceNavigationView
            )
        )

        supportActionBar!!.setTitle("")
    }

    /**
     * Inflates the map-type and logout menu; returning true makes the menu show in the toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.map_options, menu)

        return true
    }

    /**
     * Map type changes need the map from onMapReady. Before the map is ready they do nothing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.satellite_map -> {
                gmap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
                true
            }

            R.id.normal_map -> {
                gmap?.mapType = GoogleMap.MAP_TYPE_NORMAL
                true
            }
            R.id.hybrid_map -> {
                gmap?.mapType = GoogleMap.MAP_TYPE_HYBRID
                true
            }

            R.id.terrain_map -> {
                gmap?.mapType = GoogleMap.MAP_TYPE_TERRAIN
                true
            }

            // Signs out, opens the login screen and, through finishAffinity, finishes this
            // activity and the ones below it in the task, so Back does not return to the map.
            R.id.logout -> {
                FirebaseAuth.getInstance().signOut()
                startActivity(Intent(this, LoginActivity::class.java))
                finishAffinity()
                true

            }

            else -> super.onOptionsItemSelected(item)

        }
    }

    /**
     * Forwards the result to the current AirLocation instance first, so it can continue its own
     * flow before the default handling runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        airloc.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Passes permission results on to the current AirLocation instance before the default
     * handling, which is how the location request learns the user's answer.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        airloc.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Stores the map, routes marker taps to onMarkerClick and asks AirLocation for the first fix.
     * All later drawing in this class goes through the gmap set here.
     */
    override fun onMapReady(googleMap: GoogleMap) {

        gmap = googleMap
        gmap!!.setOnMarkerClickListener(this)

        if (gmap != null) {
            airloc =
                AirLocation(this, true, true, object : AirLocation.Callbacks {
                    override fun onSuccess(location: Location) {
                        try {

                            // The coordinates are written before myaddress runs, because myaddress
                            // reads lat1 and lng1 rather than the location passed to this
                            // callback.
                            lat1 = location.latitude
                            lng1 = location.longitude

                            ll = LatLng(lat1, lng1)

                            val home_drawable = resources.getDrawable(R.drawable.smartphone)
                            val home_icon = getMarkerIconFromDrawable(home_drawable)
                            // myaddress runs before the marker is built so that the title carries
                            // the new address. If it throws, the catch below shows a toast and the
                            // old home_marker stays where it was.
                            myaddress()
                            // Removing the previous device marker keeps a single device marker on
                            // the map across repeated fixes.
                            if (home_marker != null) {
                                home_marker!!.remove()
                            }
                            home_marker = gmap!!.addMarker(
                                MarkerOptions().position(ll).title("This Device : $myaddressnow")
                                    .icon(home_icon)
                            )
                            home_marker!!.showInfoWindow()
                            // Zooms to level 15 on the first fix, while the fab button uses 14.5.
                            gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15f))
                        } catch (e: Exception) {
                            Toast.makeText(
                                this@MainActivity,
                                "Failed to get the current position",
                                Toast.LENGTH_SHORT
                            ).show()

                        }


                    }

                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        Toast.makeText(
                            this@MainActivity,
                            "Failed to get the current position",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                })


        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap and wraps it as a marker
     * icon. createBitmap throws for a width or height of zero or less, so the drawable must report
     * a positive intrinsic size.
     */
    fun getMarkerIconFromDrawable(drawable: Drawable): BitmapDescriptor? {
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(bitmap)
        // The bounds must be set before drawing because a drawable paints only inside its bounds,
        // which start out empty.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Opens a bottom sheet with the address fields cached by the latest myaddress call. It does
     * not geocode again, so the values can lag behind the device position; any exception while
     * building the sheet turns into a toast.
     */
    fun mydetails() {
        try {

            val bottomSheetDialog = BottomSheetDialog(this)
            bottomSheetDialog.setTitle("MY Information")
            val bottomSheetView: View =
                LayoutInflater.from(this)
                    .inflate(R.layout.my_address, null)

            val city_text = bottomSheetView.findViewById<TextView>(R.id.city_value)
            city_text.text = mcity

            val address = bottomSheetView.findViewById<TextView>(R.id.myaddress)
            address.text = "My Location : $myaddressnow"

            val state_text = bottomSheetView.findViewById<TextView>(R.id.state_value)
            state_text.text = mstate
            val country_text = bottomSheetView.findViewById<TextView>(R.id.country_value)
            country_text.text = mcountry

            val postal_text = bottomSheetView.findViewById<TextView>(R.id.postal_value)
            postal_text.text = mpostalCode

            bottomSheetDialog.setContentView(bottomSheetView)

            bottomSheetDialog.show()
        } catch (e: Exception) {
            Toast.makeText(this, "Can't access...try after some time", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dispatches every floating button. The auto, taxi and cargo branches share one flow and
     * differ only in which rider type they accept, while faball accepts all three.
     */
    override fun onClick(v: View?) {

        when (v!!.id) {


            // Starts a fresh AirLocation request. On success it redraws the device marker, zooms
            // to 14.5 and then opens the details sheet with the new address.
            R.id.fab -> {
                if (gmap != null) {
                    // Reassigning airloc makes onActivityResult and onRequestPermissionsResult
                    // forward to this new request from now on.
                    airloc =
                        AirLocation(this, true, true, object : AirLocation.Callbacks {
                            override fun onSuccess(location: Location) {
                                try {
                                    lat1 = location.latitude
                                    lng1 = location.longitude
                                    ll = LatLng(lat1, lng1)
                                    // An IOException from the geocoder lands in the catch below,
                                    // so in that case no marker is redrawn and no sheet is shown.
                                    myaddress()

                                    if (home_marker != null) {

                                        home_marker!!.remove()
                                    }
                                    val home_drawable = resources.getDrawable(R.drawable.smartphone)
                                    val home_icon = getMarkerIconFromDrawable(home_drawable)

                                    home_marker = gmap!!.addMarker(
                                        MarkerOptions().position(ll).title("This Device : $myaddressnow")
                                            .icon(home_icon)
                                    )
                                    home_marker!!.showInfoWindow()
                                    gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14.5f))
                                    // mydetails reads the fields that myaddress has just set, so
                                    // it has to come after that call.
                                    mydetails()
                                } catch (e: Exception) {
                                    Toast.makeText(this@MainActivity, "Can not get Details", Toast.LENGTH_LONG)
                                        .show()

                                }
                            }

                            override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Failed to get the current position",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }

                        })

                }
            }
            R.id.autocall -> {
                // ll is lateinit and is set only inside a location success callback, so before the
                // map is ready or before the first fix this button does nothing.
                if (gmap == null || !::ll.isInitialized) return
                val userid1 = firebaseUser!!.uid
                if (gmap != null) {
                    // clear() removes every marker, including home_marker, so the device marker is
                    // added again right after at the last AirLocation position.
                    gmap!!.clear()
                }
                val home_drawable = resources.getDrawable(R.drawable.smartphone)
                val home_icon = getMarkerIconFromDrawable(home_drawable)

                home_marker = gmap!!.addMarker(
                    MarkerOptions().position(ll).title("This Device : $myaddressnow")
                        .icon(home_icon)
                )
                // Both lists are emptied before the read starts so the index pairing begins fresh
                // and no marker from an earlier filter remains in markerall.
                userslist.clear()
                markerall.clear()
                val database = FirebaseDatabase.getInstance()
                val reference =
                    database.reference.child("users")

                // Reads the whole users node once; the result arrives later on the main thread, so
                // the click handler returns before any rider marker exists.
                reference.addListenerForSingleValueEvent(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot: DataSnapshot in dataSnapshot.children) {
                            val user = snapshot.getValue(users::class.java)
                            val latitude = user!!.getlatitudes()
                            val longitude = user.getlongitudes()
                            val share = user.getshare()
                            val type = user.gettype()
                            // Skips this device's own record and riders whose share is OFF; a null
                            // share still passes. Example: of three records, one with this uid,
                            // one with share OFF and one auto rickshaw at 12.9 and 77.6, only the
                            // third gets a marker, at (12.9, 77.6).
                            if ((user.getuid() != userid1) && (share != "OFF")) {

                                if (type == "Rider- Auto Rickshaw") {
                                    // Coordinates are stored as strings. A record with a missing
                                    // or non-numeric one is skipped, and the loop goes on.
                                    val lat1 = latitude?.toDoubleOrNull() ?: continue
                                    val lng1 = longitude?.toDoubleOrNull() ?: continue
                                    val ll = LatLng(lat1, lng1)
                                    val phone = user.getphone()

                                    if (type == "Rider- Auto Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.autro)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Auto Rickshaw:$phone")
                                            )

                                        // The marker is added here and the user below within the
                                        // same record, so index e of markerall stays paired with
                                        // index e of userslist.
                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Cargo Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.cargo)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Cargo Rickshaw:$phone")
                                            )

                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Taxi") {
                                        val riders_drawable = resources.getDrawable(R.drawable.taxi)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Taxi:$phone")
                                            )

                                        markerall.add(riders_marker)


                                    }


                                    // Each accepted auto rickshaw record always got a marker just
                                    // above, so this add keeps both lists the same length.
                                    userslist.add(user)
                                }
                            }
                        }
                        for (i in 0 until markerall.size) {
                            markerall[i].showInfoWindow()
                        }
                    }


                    // A cancelled read leaves only the device marker on the map and shows no
                    // message.
                    override fun onCancelled(error: DatabaseError) {}
                })





            }
            // Same flow as autocall, but accepts only records whose type is Rider- Taxi.
            R.id.taxicall -> {
                if (gmap == null || !::ll.isInitialized) return
                val userid1 = firebaseUser!!.uid
                if (gmap != null) {
                    gmap!!.clear()
                }
                val home_drawable = resources.getDrawable(R.drawable.smartphone)
                val home_icon = getMarkerIconFromDrawable(home_drawable)

                home_marker = gmap!!.addMarker(
                    MarkerOptions().position(ll).title("This Device : $myaddressnow")
                        .icon(home_icon)
                )
                userslist.clear()
                markerall.clear()
                val database = FirebaseDatabase.getInstance()
                val reference =
                    database.reference.child("users")

                reference.addListenerForSingleValueEvent(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot: DataSnapshot in dataSnapshot.children) {
                            val user = snapshot.getValue(users::class.java)
                            val latitude = user!!.getlatitudes()
                            val longitude = user.getlongitudes()
                            val share = user.getshare()
                            val type = user.gettype()
                            if ((user.getuid() != userid1) && (share != "OFF")) {

                                if (type == "Rider- Taxi") {
                                    val lat1 = latitude?.toDoubleOrNull() ?: continue
                                    val lng1 = longitude?.toDoubleOrNull() ?: continue
                                    val ll = LatLng(lat1, lng1)
                                    val phone = user.getphone()

                                    if (type == "Rider- Auto Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.autro)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Auto Rickshaw:$phone")
                                            )

                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Cargo Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.cargo)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Cargo Rickshaw:$phone")
                                            )

                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Taxi") {
                                        val riders_drawable = resources.getDrawable(R.drawable.taxi)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Taxi:$phone")
                                            )

                                        markerall.add(riders_marker)


                                    }


                                    // Each accepted taxi record always got a marker first, so this
                                    // add keeps markerall and userslist aligned.
                                    userslist.add(user)
                                }
                            }
                        }
                        for (i in 0 until markerall.size) {
                            markerall[i].showInfoWindow()
                        }
                    }


                    override fun onCancelled(error: DatabaseError) {}
                })

            }

            // Same flow as autocall, limited to records whose type is Rider- Cargo Rickshaw.
            R.id.cargocall -> {
                if (gmap == null || !::ll.isInitialized) return
                val userid1 = firebaseUser!!.uid
                if (gmap != null) {
                    gmap!!.clear()
                }
                val home_drawable = resources.getDrawable(R.drawable.smartphone)
                val home_icon = getMarkerIconFromDrawable(home_drawable)

                home_marker = gmap!!.addMarker(
                    MarkerOptions().position(ll).title("This Device : $myaddressnow")
                        .icon(home_icon)
                )
                userslist.clear()
                markerall.clear()
                val database = FirebaseDatabase.getInstance()
                val reference =
                    database.reference.child("users")

                reference.addListenerForSingleValueEvent(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot: DataSnapshot in dataSnapshot.children) {
                            val user = snapshot.getValue(users::class.java)
                            val latitude = user!!.getlatitudes()
                            val longitude = user.getlongitudes()
                            val share = user.getshare()
                            val type = user.gettype()
                            if ((user.getuid() != userid1) && (share != "OFF")) {

                                if (type == "Rider- Cargo Rickshaw") {
                                    val lat1 = latitude?.toDoubleOrNull() ?: continue
                                    val lng1 = longitude?.toDoubleOrNull() ?: continue
                                    val ll = LatLng(lat1, lng1)
                                    val phone = user.getphone()

                                    if (type == "Rider- Auto Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.autro)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Auto Rickshaw:$phone")
                                            )

                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Cargo Rickshaw") {
                                        val riders_drawable =
                                            resources.getDrawable(R.drawable.cargo)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Cargo Rickshaw:$phone")
                                            )

                                        markerall.add(riders_marker)

                                    } else if (type == "Rider- Taxi") {
                                        val riders_drawable = resources.getDrawable(R.drawable.taxi)
                                        val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                        val riders_marker =
                                            gmap!!.addMarker(
                                                MarkerOptions().position(ll).title(phone)
                                                    .icon(
                                                        riders_icon
                                                    ).snippet("Taxi:$phone")
                                            )

                                        markerall.add(riders_marker)


                                    }


                                    // Each accepted cargo record always got a marker first, so
                                    // this add keeps the two lists aligned.
                                    userslist.add(user)
                                }
                            }
                        }
                        for (i in 0 until markerall.size) {
                            markerall[i].showInfoWindow()
                        }
                    }


                    override fun onCancelled(error: DatabaseError) {}
                })

            }


            // Shows every sharing rider of the three known types at once. Unlike the other filter
            // branches, the coordinates are parsed before the type is looked at.
            R.id.faball -> {
                if (gmap == null || !::ll.isInitialized) return
                val userid1 = firebaseUser!!.uid
                if (gmap != null) {
                    gmap!!.clear()
                }
                val home_drawable = resources.getDrawable(R.drawable.smartphone)
                val home_icon = getMarkerIconFromDrawable(home_drawable)

                home_marker = gmap!!.addMarker(
                    MarkerOptions().position(ll).title("This Device : $myaddressnow")
                        .icon(home_icon)
                )
                userslist.clear()
                markerall.clear()
                val database = FirebaseDatabase.getInstance()
                val reference =
                    database.reference.child("users")

                reference.addListenerForSingleValueEvent(object : ValueEventListener {

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (snapshot: DataSnapshot in dataSnapshot.children) {
                            val user = snapshot.getValue(users::class.java)
                            val latitude = user!!.getlatitudes()
                            val longitude = user.getlongitudes()
                            val share = user.getshare()
                            val type = user.gettype()
                            if ((user.getuid() != userid1) && (share != "OFF")) {

                                // A record with a missing or non-numeric coordinate is skipped
                                // here before its type is checked, so it adds neither a marker nor
                                // a user.
                                val lat1 = latitude?.toDoubleOrNull() ?: continue
                                val lng1 = longitude?.toDoubleOrNull() ?: continue
                                val ll = LatLng(lat1, lng1)
                                val phone = user.getphone()

                                // Records of any other type, or with no type, pass the filters
                                // above but get no marker.
                                if (type == "Rider- Auto Rickshaw") {
                                    val riders_drawable =
                                        resources.getDrawable(R.drawable.autro)
                                    val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                    val riders_marker =
                                        gmap!!.addMarker(
                                            MarkerOptions().position(ll).title(phone)
                                                .icon(
                                                    riders_icon
                                                ).snippet("Auto Rickshaw:$phone")
                                        )

                                    markerall.add(riders_marker)

                                } else if (type == "Rider- Cargo Rickshaw") {
                                    val riders_drawable =
                                        resources.getDrawable(R.drawable.cargo)
                                    val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                    val riders_marker =
                                        gmap!!.addMarker(
                                            MarkerOptions().position(ll).title(phone)
                                                .icon(
                                                    riders_icon
                                                ).snippet("Cargo Rickshaw:$phone")
                                        )

                                    markerall.add(riders_marker)

                                } else if (type == "Rider- Taxi") {
                                    val riders_drawable = resources.getDrawable(R.drawable.taxi)
                                    val riders_icon = getMarkerIconFromDrawable(riders_drawable)
                                    val riders_marker =
                                        gmap!!.addMarker(
                                            MarkerOptions().position(ll).title(phone)
                                                .icon(
                                                    riders_icon
                                                ).snippet("Taxi:$phone")
                                        )

                                    markerall.add(riders_marker)


                                }


                                // Adds the user only when the branch above has just added a
                                // marker. Example: with two markers and two users listed, a taxi
                                // record raises markerall to 3, so it is added; a record of
                                // another type leaves markerall at 2, equal to userslist, so it is
                                // not.
                                if (markerall.size > userslist.size) userslist.add(user)
                            }
                        }
                        for (i in 0 until markerall.size) {
                            markerall[i].showInfoWindow()
                        }
                    }


                    override fun onCancelled(error: DatabaseError) {}
                })

            }


        }
    }


    /**
     * Reverse-geocodes lat1 and lng1 into the cached address fields, asking for a single result.
     */
    @Throws(IOException::class)
    fun myaddress() {
        val geocoder = Geocoder(this, Locale.getDefault())
        // The geocoder call sits outside the try, so its IOException, for example when the network
        // is unavailable, reaches the caller and the cached fields keep their previous values.
        val addresses: List<Address> = geocoder.getFromLocation(lat1, lng1, 1)
        try {
            // An empty result list throws IndexOutOfBoundsException here. The catch then clears
            // every field, so no earlier address is shown as the current one.
            myaddressnow = addresses[0].getAddressLine(0)
            // locality and the other address parts may be null. The details sheet then shows them
            // empty.
            mcity = addresses[0].locality.orEmpty()
            mstate = addresses[0].adminArea.orEmpty()
            mcountry = addresses[0].countryName.orEmpty()
            mpostalCode = addresses[0].postalCode.orEmpty()

        } catch (e: Exception) {
            myaddressnow = ""
            mcity = ""
            mstate = ""
            mcountry = ""
            mpostalCode = ""
        }
    }

    /**
     * Returns the first address line for the given point. If the lookup fails or finds nothing, it
     * shows a toast and returns the text None; unlike myaddress, it also catches the geocoder's
     * IOException.
     */
    private fun findaddress(latitude: Double, longitude: Double): String {
        return try {
            val geocoder = Geocoder(this, Locale.getDefault())
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            addresses[0].getAddressLine(0)
        } catch (e: Exception) {
            Toast.makeText(this, "Can not find Details", Toast.LENGTH_LONG).show()

            "None"
        }
    }

    /**
     * When the activity is being finished rather than recreated, finishAffinity also closes the
     * activities below it in this task.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) finishAffinity()
    }

    /**
     * Decides which sheet a tapped marker opens: home_marker goes to mydetails, and any other
     * marker is looked up in markerall to find its user. Returning true consumes the tap so the
     * map skips its default of centring and opening the info window, while returning false with no
     * riders listed lets that default run.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (home_marker!!.equals(marker)) {
            mydetails()
        } else {
            if (userslist.isEmpty()) {
                Toast.makeText(this, "No Riders on the map", Toast.LENGTH_SHORT).show()
                return false
            }

            try {
                // Walks the indices of userslist, so only markers paired with a listed user can
                // match; markerall[e] is the marker drawn for userslist[e].
                for (e in userslist.indices) {
                    if (markerall[e] == marker) {

                        val bottomSheetDialog = BottomSheetDialog(this)
                        bottomSheetDialog.setTitle("Riders Information")

                        val bottomSheetView: View =
                            LayoutInflater.from(this)
                                .inflate(R.layout.informations, null)
                        // Phone and availability come from the paired user record, not from the
                        // marker's title or snippet.
                        val phonenumber = userslist[e].getphone().toString()
                        val share1 = userslist[e].getshare().toString()
                        if (share1 == "OFF") {
                            val op = bottomSheetView.findViewById<TextView>(R.id.availableop)
                            op.text = "Rider is not Available"
                        } else {
                            val op = bottomSheetView.findViewById<TextView>(R.id.availableop)
                            op.text = "Rider is  Available"
                        }

                        val ed = bottomSheetView.findViewById<EditText>(R.id.phnty)
                        ed.setText(phonenumber)

                        val calling =
                            bottomSheetView.findViewById<Button>(R.id.calluser)
                        calling.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {

                                // ACTION_DIAL opens the dialer with the number filled in and
                                // leaves placing the call to the user.
                                val intent = Intent(Intent.ACTION_DIAL)
                                intent.data = Uri.parse("tel:$phonenumber")
                                startActivity(intent)
                            }
                        })


                        // passing our custom view to our bottom sheet dialog.
                        bottomSheetDialog.setContentView(bottomSheetView)

                        bottomSheetDialog.show()

                    }
                    // Reaching the last index ends the search with true whether or not a sheet was
                    // opened; a match earlier in the list does not stop the loop.
                    if (e == userslist.size - 1) {

                        return true
                    }
                }
            } catch (ignored: Exception) {
                // Any exception while matching or building the sheet becomes a toast, and the tap
                // is still consumed by the final return.
                Toast.makeText(this, "Can't get details...try again", Toast.LENGTH_SHORT).show()

            }
        }
        return true
    }

    /**
     * On API 28 and above, with location on and the GPS provider enabled, asks for GPS updates
     * with no minimum time or distance. Each update copies the GPS last known location into lat1
     * and lng1 and ignores the location passed to the lambda; ll and home_marker are left
     * unchanged.
     */
    private fun askforlocations() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager

        // isLocationEnabled only exists from API 28, so the version check comes first and the &&
        // stops evaluation on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm.isLocationEnabled) {
            // This is new method provided in API 28

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    // Without location permission this call throws a SecurityException, which the
                    // empty catch absorbs so the screen keeps running without updates.
                    lm.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0L,
                        0f
                    ) { location ->

                        try {
                            val loc =
                                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            // getLastKnownLocation can return null, in which case lat1 and lng1
                            // keep their previous values.
                            if (loc != null) {
                                lng1 = loc.longitude
                                lat1 = loc.latitude
                            }
                        } catch (ignored: Exception) {
                        }


                    }
                } catch (e: Exception) {
                }

            }
        }
    }

    /**
     * Runs askforlocations each time the activity returns to the foreground, after onStart has
     * already run it.
     */
    override fun onResume() {
        super.onResume()

        askforlocations()
    }

    /**
     * Runs askforlocations whenever the activity becomes visible, including right after onCreate.
     */
    override fun onStart() {
        super.onStart()
        askforlocations()
    }


}
