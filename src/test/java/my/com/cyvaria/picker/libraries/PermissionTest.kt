/*
 * Checks ClassPermission and the activity's location check under Robolectric: the shadow
 * application grants some permissions, getAllNeededPermission runs with a request code, and the
 * shadow activity's last request shows what was asked for; the location check is tested by
 * rewriting the package's declared permissions.
 */
package my.com.cyvaria.picker.libraries

import android.Manifest.permission
import my.com.cyvaria.picker.ActivityLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    private val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
    /**
     * Order matters: the request is compared to this list, minus the granted entries, as an
     * ordered list.
     */
    private val all = listOf(permission.CAMERA, permission.BLUETOOTH, permission.BLUETOOTH_ADMIN,
        permission.ACCESS_NETWORK_STATE, permission.INTERNET, permission.READ_CONTACTS,
        permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE,
        permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION, permission.BLUETOOTH_CONNECT)

    @Test
    fun onlyPermissionsNotYetGrantedAreRequested() {
        shadowOf(activity.application).grantPermissions(permission.CAMERA, permission.INTERNET)
        ClassPermission(activity, activity).getAllNeededPermission(7)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertEquals(all - permission.CAMERA - permission.INTERNET, request.requestedPermissions.toList())

        // A new activity keeps the earlier request out of the null check; with every permission
        // granted, nothing is requested.
        val again = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        shadowOf(again.application).grantPermissions(*all.toTypedArray())
        ClassPermission(again, again).getAllNeededPermission(8)
        assertNull(shadowOf(again).lastRequestedPermission)
    }

    @Test
    fun locationPermissionCheckReadsTheManifest() {
        assertTrue(activity.hasLocationPermission())
        // Declaring only CAMERA removes both location permissions from the package info, so the
        // check turns false.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
            .requestedPermissions = arrayOf(permission.CAMERA)
        assertFalse(activity.hasLocationPermission())
    }
}
