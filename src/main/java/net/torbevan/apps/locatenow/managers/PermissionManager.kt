/*
 * Checks whether fine-location permission is granted and, when it is not, asks for it through the
 * given activity. On every request it also registers changeListener with the activity's
 * permissionDispatcher, so results are reported through the Listener interface.
 */
package net.torbevan.apps.locatenow.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import net.torbevan.apps.locatenow.screens.base.BaseAppActivity

open class PermissionManager {
    companion object {
        /**
         * This code is passed to requestPermissions with the request.
         */
        private const val REQUEST_CODE = 0
    }

    interface Listener {
        fun onPermissionGranted(permission: String)
        fun onPermissionDenied(permission: String)
    }

    fun checkLocation(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun requestLocation(activity: BaseAppActivity) {
        if (!checkLocation(activity)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
        }

        // This runs even when the permission was already granted, so each call registers
        // changeListener again.
        activity.permissionDispatcher.addListener(changeListener)
    }

    private val changeListener = object : Listener {
        override fun onPermissionGranted(permission: String) {}

        override fun onPermissionDenied(permission: String) {}
    }
}
