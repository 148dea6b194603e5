/*
 * Checks a fixed list of camera, Bluetooth, network, contacts, storage and location permissions
 * against the given context, and asks the user through the given activity for any that are not yet
 * granted. Both properties must be set before the call. The user's answer arrives later in the
 * activity's permission result callback, tagged with the request code the caller passed in.
 * Nothing is kept between calls, so each call checks every permission again.
 */
package my.com.cyvaria.picker.libraries

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Both properties default to null and can be changed. The method dereferences them with !!, so a
 * null context throws on the first check, and a null activity throws only when at least one
 * permission is missing.
 */
class ClassPermission (var activity: Activity? = null, var context: Context? = null) {

    /**
     * PERMISSION_ID is passed unchanged as the request code to requestPermissions, so the
     * activity's onRequestPermissionsResult must compare against the same value to recognise this
     * request.
     */
    fun getAllNeededPermission(PERMISSION_ID: Int) {
        // Gathers only the permissions whose check returns something other than
        // PERMISSION_GRANTED. The order of the checks below sets the order of the array sent in
        // the request.
        val listPermissionNeeded = ArrayList<String>()

        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.CAMERA)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.BLUETOOTH)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.BLUETOOTH_ADMIN)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.ACCESS_NETWORK_STATE)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.INTERNET)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.READ_CONTACTS)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // BLUETOOTH_CONNECT is checked the same way as the others, so it joins the request
        // whenever the platform reports it as not granted.
        if ((ActivityCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            listPermissionNeeded.add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }

        // When every permission is already granted, no request is made and no result callback
        // follows, so a caller waiting on that callback must handle this case itself.
        if (listPermissionNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                activity!!,
                listPermissionNeeded.toTypedArray(),
                PERMISSION_ID
            )
        }
    }
}
