/*
 * Obtains the device's latitude and longitude through the fused location provider and keeps the
 * latest fix in two shared fields. A lookup first asks for the cached last location; if that is
 * null, it requests a single fresh update delivered on the main looper, and both paths write the
 * same lat and lng. initLocation must run first, because it assigns the lateinit client that
 * getLastLocation uses. Helpers check whether GPS or network location is on, reverse-geocode a
 * "lat,lng" string to an address line and list location permission names.
 */
package my.com.cyvaria.picker.libraries

import android.Manifest
import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import androidx.core.app.ActivityCompat
import java.util.Locale

class ClassLocation(var activity: Activity?=null, var context:Context?=null) {

    private lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Both stay 0.0 until a first fix arrives, so a read before then gives "0.0,0.0".
     */
    private var lat = 0.0
    private var lng = 0.0;
    private val PERMISSION_ID = 42

    /**
     * Receives the one update requested in requestNewLocationData and overwrites the stored
     * coordinates.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            var mLastLocation: Location = locationResult.lastLocation!!
            lat = mLastLocation.latitude
            lng = mLastLocation.longitude
            Log.d("TEST", "LOCATION: "+lat+","+lng)
        }
    }

    /**
     * Does nothing when the manifest declares no location permission, which leaves the client
     * unassigned.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun initLocation() {
        if (context!!.hasLocationPermission()) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
            getLastLocation()
        }
    }

    /**
     * Starts a lookup but returns at once with the coordinates already stored, because the
     * completion listener runs later. A fresh fix only shows up on a later call.
     */
    private fun getCurrentLocation(): String {
        getLastLocation()
        return lat.toString() + "," + lng.toString()
    }

    /**
     * Expects "lat,lng", so "3.14,101.69" becomes 3.14 and 101.69. A parse error, a missing
     * geocoder result or an empty list inside the try yields an empty string.
     */
    private fun getCurrentAddress(locationStr: String): String {
        var latlng = locationStr.split(",").toTypedArray()
        var lat = latlng[0]
        var lng = latlng[1]
        val gcd = Geocoder(context!!, Locale.getDefault())
        var addresses: List<Address>? = null
        try {
            addresses = gcd.getFromLocation(lat.toDouble(), lng.toDouble(), 1)
            return addresses!![0].getAddressLine(0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * When both providers are off, it shows a toast and opens the system location settings instead
     * of querying, so the coordinates stay unchanged.
     */
    private fun getLastLocation() {
        if (isLocationEnabled()) {
            mFusedLocationClient.lastLocation.addOnCompleteListener { task ->
                var location: Location? = task.result
                if (location == null) {
                    requestNewLocationData()
                } else {
                    lat = location.latitude
                    lng = location.longitude
                    Log.d("TEST", "LOCATION: "+lat+","+lng)
                }
            }
        } else {
            Toast.makeText(context, "Turn on location", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            activity!!.startActivity(intent)
        }
    }

    private fun requestNewLocationData() {
        val mLocationRequest = LocationRequest.create().apply {
            // Zero intervals with a single update ask for one fix as soon as possible, after which
            // the request ends by itself.
            interval = 0
            fastestInterval = 0
            numUpdates = 1
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        mFusedLocationClient.requestLocationUpdates(
            mLocationRequest, mLocationCallback,
            Looper.getMainLooper()
        )
    }

    /**
     * Either GPS or network being enabled counts as location on.
     */
    private fun isLocationEnabled(): Boolean {
        val locationManager = context!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(
            LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    public fun allLocationPermissions(): Array<String> {
        return arrayOf<String>(
            permission.ACCESS_FINE_LOCATION,
            permission.ACCESS_COARSE_LOCATION
        )
    }

    public fun backgroundPermissions(): String {
        return permission.ACCESS_BACKGROUND_LOCATION
    }
}

/**
 * Looks only at the permissions the app's manifest requests, not at whether the user granted them
 * at runtime. Any one of the three location permissions is enough for true.
 */
internal fun Context.hasLocationPermission(): Boolean {
    val info =
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
    val permissions = info.requestedPermissions

    if (!permissions.isNullOrEmpty()) {
        permissions.forEach {
            when (it) {
                Manifest.permission.ACCESS_FINE_LOCATION -> {
                    return true
                }
                Manifest.permission.ACCESS_COARSE_LOCATION -> {
                    return true
                }
                Manifest.permission.ACCESS_BACKGROUND_LOCATION -> {
                    return true
                }
            }
        }
    }
    return false
}

/**
 * Asks for all three permissions in one call; the outcome reaches the activity's
 * onRequestPermissionsResult with PERMISSION_ID as the request code.
 */
private fun requestLocationPermissions(activity: Activity, PERMISSION_ID: Int) {
    ActivityCompat.requestPermissions(
        activity,
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ),
        PERMISSION_ID
    )
}
