/*
 * Base activity that caches the App instance, passes permission results to PermissionManager
 * listeners one permission at a time, and keeps the App's count of started activities in step with
 * onStart and onStop.
 */
package net.torbevan.apps.locatenow.screens.base

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.managers.PermissionManager
import net.torbevan.bricks.Dispatcher

abstract class BaseAppActivity : AppCompatActivity() {

    lateinit var app: App
        private set

    val permissionDispatcher = Dispatcher<PermissionManager.Listener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as App
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each permission is dispatched on its own by index, so a request for two permissions
        // where only the first is granted yields one onPermissionGranted and one
        // onPermissionDenied.
        permissions.forEachIndexed { index, permission ->
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED)
                permissionDispatcher.dispatch { it.onPermissionGranted(permission) }
            else
                permissionDispatcher.dispatch { it.onPermissionDenied(permission) }
        }
    }

    override fun onStart() {
        super.onStart()
        app.startedActivities++
    }

    override fun onStop() {
        super.onStop()
        app.startedActivities--
    }
}
