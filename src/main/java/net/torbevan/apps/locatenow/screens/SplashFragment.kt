/*
 * Shows the app version on a splash screen, waits a fixed delay after the fragment starts, then
 * waits for the app's ready signal and navigates to login or map depending on the repository's
 * login state. The delay runs on a Handler posted in onStart and cleared in onStop. If the screen
 * stops before the delay ends, nothing further is posted. The ready listener is registered only
 * once the delay has fired.
 */
package net.torbevan.apps.locatenow.screens

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.navigation.fragment.findNavController

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.utils.AuxUtils
import net.torbevan.utils.makeVisible

/**
 * Splash screen that performs a short delay and then fwd user to the next screen according to their login state
 */
class SplashFragment : BaseAppFragment() {
    /**
     * Nothing in this class sets it, so it stays false: the build-time label stays hidden and
     * DELAY_SPLASH is chosen over the debug delay.
     */
    private var debug = false

    /* ********************** *
    *         Fields and         *
    *     immediate members      *
    * ********************** */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frg_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.version).text = AuxUtils.getAppVersionFull(resources)
        if (debug) {
            requireView().findViewById<TextView>(R.id.buildTime).run {
                text = "2021.03.06 03:24:46pm"
                makeVisible()
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val delay = if (debug) DELAY_SPLASH_DEBUG else DELAY_SPLASH
        // Registering with readyDispatcher only after the delay keeps the splash on screen for at
        // least the delay before any navigation can run.
        handler.postDelayed({
            app.readyDispatcher.addListener {
                try {
                    navigateNext()
                } catch (e: Exception) { }
            }
        }, delay)
    }

    override fun onStop() {
        // Passing null drops every pending callback and message of this handler, so the delayed
        // registration is cancelled when the screen stops early.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }

    /* ********************** *
    *           Helpers          *
    * ********************** */
    private fun navigateNext() {
        // Logged-out users are sent to login; anyone logged in goes straight to the map screen.
        if (!app.repo.isLoggedIn()) {
            findNavController().navigate(R.id.action_splashFragment_to_loginFragment)
        } else {
            findNavController().navigate(R.id.action_splashFragment_to_mapFragment)
        }
    }

    /* ********************** *
    *              Pub            *
    * ********************** */
    companion object {
        const val DELAY_SPLASH = 1000L
        const val DELAY_SPLASH_DEBUG = 1000L
        fun newInstance(): SplashFragment {
            return SplashFragment()
        }
    }


}
