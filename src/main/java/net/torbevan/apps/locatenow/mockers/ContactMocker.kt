/*
 * Mock contact source that replays scripted telemetry changes on a timer. setData supplies the
 * contacts and a list of changes for each contact. init builds a repeater on the main looper, and
 * each tick calls advanceTelemetry. That method picks each trackable's change for the current
 * step, applies it in place, and passes the trackable to the callback. init must run before the
 * other calls; until then the repeater is null and they do nothing. telemetryDynamicsRunning
 * records whether dynamics were started, so that resume restarts only what startDynamics began.
 */
package net.torbevan.apps.locatenow.mockers

import android.os.Looper
import android.util.Log

import java.util.Date

import net.torbevan.apps.locatenow.entities.Contacts
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.bricks.Repeater
import net.torbevan.mockers.base.BaseMocker

class ContactMocker: BaseMocker() {
    companion object {
        private const val DISPLAY_NAME_DEFAULT = "Person"
        private const val USERNAME_DEFAULT = "user"
        private val PIC_URL_DEFAULT: String? = null
        private const val EMAIL_DEFAULT = "someone@mailserver.mock"
        const val ID_FIRST = 1000L
    }

    private var data: ContactMockData? = null

    private var telemetryRepeater: Repeater? = null
    private var telemetryCallback: ((ITelemetryClient) -> Unit)? = null

    private var telemetryDynamicsRunning = false
    /**
     * Index into each contact's change list. It only grows and is never reset, so stopping and
     * restarting dynamics continues from the same step.
     */
    private var telemetryChangeStep = 0


    override fun init() {
        val looper = Looper.getMainLooper()
        telemetryRepeater = Repeater(looper, 5000L, false, true) {
            advanceTelemetry()
        }
    }

    override fun suspend() {
        telemetryRepeater?.stop()
    }

    override fun resume() {
        // suspend leaves the flag set, so a suspend and resume pair restarts only dynamics that
        // stopDynamics has not ended.
        if (telemetryDynamicsRunning) {
            telemetryRepeater?.start()
        }
    }

    fun setData(data: ContactMockData)  {
        this.data = data
    }

    fun startDynamics(delay: Long = 0) {
        // Repeated calls are ignored, so a second call cannot restart the delay or the step
        // sequence.
        if (telemetryDynamicsRunning) return

        telemetryDynamicsRunning = true
        telemetryRepeater?.startDelayed(delay)
    }

    fun stopDynamics() {
        telemetryDynamicsRunning = false
        telemetryRepeater?.stop()
    }

    fun getRepoContacts(): Contacts {
        // Without data, each call returns a new empty Contacts.
        return data?.contacts ?: Contacts()
    }

    fun setTelemetryCallback(callback: (ITelemetryClient) -> Unit) {
        telemetryCallback = callback
    }


    private fun advanceTelemetry() {
        Log.d("dv", ">>>>>>>>>>> ContactMocker::advanceTelemetry")
        data?.let {
            it.contacts.trackables.forEachIndexed { index, trackable ->
                val dynamics = it.telemetryDynamics.getOrNull(index)

                val dynamicChange = if (dynamics != null) {
                    // Once the list is used up, the last change repeats. For example, with 3
                    // changes at step 5, getOrNull gives null and change 2 is used. An empty list
                    // yields null.
                    dynamics.getOrNull(telemetryChangeStep) ?: dynamics.lastOrNull()
                } else null

                applyTelemetryChange(trackable, dynamicChange)
                telemetryCallback?.invoke(trackable)
            }
            // The next tick applies the next change of each list.
            telemetryChangeStep++
        }
    }

    private fun applyTelemetryChange(contact: ITelemetryClient, change: ContactMockData.TelemetryChange?) {
        // A contact without telemetry is left untouched, not even its time, but the callback still
        // gets it.
        val telemetry = contact.telemetry ?: return

        telemetry.time = Date()

        if (change != null) {
            // Offsets are added only to values already set, so a null latitude stays null.
            // Accuracy, by contrast, is replaced outright.
            telemetry.latitude?.let { telemetry.latitude = it + (change.latOffset ?: 0.0) }
            telemetry.longitude?.let { telemetry.longitude = it + (change.lonOffset ?: 0.0) }
            telemetry.speed?.let { telemetry.speed = it + (change.speedOffset ?: 0.0f) }
            change.accuracy?.let { telemetry.accuracy = it }
        }
    }

}
