package my.com.cyvaria.picker.libraries

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Checks only what the manifest declares, not whether the user granted it; true if any one
 * location permission is declared.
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
 * Requests all three location permissions together; the result returns under PERMISSION_ID.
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
