/*
 * Base for the app's services: once onCreate has run, it exposes the Application as App, and it
 * can record a planned stop time in epoch milliseconds.
 */
package net.torbevan.apps.locatenow.services.base

import android.app.Service
import net.torbevan.apps.locatenow.App

abstract class BaseService : Service() {
    lateinit var app: App
        private set
    private var stopTime: Long? = null
    override fun onCreate() {
        super.onCreate()
        app = application as App
    }

    fun scheduleStop(afterSec: Int) {
        // For example, afterSec 30 gives the current time plus 30000 ms.
        stopTime = System.currentTimeMillis() + afterSec * 1000
    }

    protected fun stopOnSchedule() {
    }
}
