/*
 * Base fragment for screens: it caches App, optionally starts and binds LiveService after the
 * app's ready dispatcher completes, unbinds it in onStop, and turns API response codes into
 * snackbars. Subclasses opt in with useLiveService and switchToLiveForeground and react through
 * the bound and unbound hooks. Navigation helpers reset the back stack to the splash or login
 * screen.
 */
package net.torbevan.apps.locatenow.screens.base

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Context.BIND_AUTO_CREATE
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.core.content.ContextCompat
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import net.torbevan.api.ApiManager
import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.services.LiveService
import net.torbevan.apps.locatenow.utils.AppViewUtils
import net.torbevan.bricks.PendingsDispatcher
import net.torbevan.screens.base.BaseFragment

abstract class BaseAppFragment : BaseFragment() {

	lateinit var app: App
		private set

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	var liveService: LiveService? = null
		protected set
	protected open val useLiveService = false
	/**
	 * Read only when the binding intent is built, so a change affects the next bind, not one
	 * already made.
	 */
	protected open val switchToLiveForeground = false

	private val liveServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			// Any binder that is not a LiveService.ServiceBinder throws ClassCastException here.
			liveService = (service as LiveService.ServiceBinder).service
			onLiveServiceBound()
		}

		override fun onServiceDisconnected(name: ComponentName?) {
			onLiveServiceUnbound()
			liveService = null
		}
	}

	/**
	 * One listener, so onStop takes back a start still waiting for the app to be ready.
	 */
	private val readyListener = object : PendingsDispatcher.Listener {
		override fun onComplete() = startLiveService()
	}


	override fun onAttach(context: Context) {
		super.onAttach(context)
		app = (context as Activity).application as App
	}


	override fun onStart() {
		super.onStart()

		if (useLiveService) {
			app.readyDispatcher.addListener(readyListener)
		}
	}


	override fun onStop() {
		app.readyDispatcher.removeListener(readyListener)
		// Runs even if nothing was bound, such as when onStop comes before the app is ready;
		// unbindService then throws IllegalArgumentException, which the catch swallows.
		try {
			if (useLiveService) {
				activity?.unbindService(liveServiceConnection)
				// Unbinding delivers no onServiceDisconnected, so the hook runs here.
				onLiveServiceUnbound()
				liveService = null
			}
		} catch (e: Exception) {
		} //ignore any errors

		super.onStop()
	}


	private fun startLiveService() {
		// Starting before binding keeps the service running as a started service after this
		// fragment unbinds; with BIND_AUTO_CREATE alone it would live only as long as the binding.
		LiveService.start(requireContext())
		val intent = LiveService.getBindingIntent(requireContext(), switchToLiveForeground)
		activity?.bindService(intent, liveServiceConnection, BIND_AUTO_CREATE)
	}


	protected open fun onLiveServiceBound() {}


	protected open fun onLiveServiceUnbound() {}


	private fun gotoSplash() {
		// Popping up to the graph itself, inclusive, empties the back stack, so Back cannot return
		// to screens behind splash.
		val firstFragmentId = findNavController().graph.id
		val options = NavOptions.Builder().setPopUpTo(firstFragmentId, true).build()
		findNavController().navigate(R.id.splashFragment, Bundle(), options)
	}


	/**
	 * Does the same back-stack reset as gotoSplash but lands on loginFragment; the auth-failure
	 * snackbar action calls it.
	 */
	internal fun gotoLogin() {
		val firstFragmentId = findNavController().graph.id
		val options = NavOptions.Builder().setPopUpTo(firstFragmentId, true).build()
		findNavController().navigate(R.id.loginFragment, Bundle(), options)
	}


	/**
	 * view defaults to this fragment's own view, and BaseAppDialogFragment passes its root view
	 * instead. With no view or no context, for example after onDestroyView, nothing is shown.
	 */
	internal fun processApiResponse(responseCode: Int,
									errorCode: String,
									errorDataMsg: String? = null,
									view: View? = this.view) {

		if (view != null && context != null) {
			val actionColor = ContextCompat.getColor(requireContext(), R.color.colorAccentLight2)

			// an auth failure offers to log in again
			if (responseCode == ApiManager.RESPONSE_ERROR_REJECTED && errorCode == ApiManager.ERROR_AUTH) {
				val errorMsg = getString(R.string.error_auth)
				AppViewUtils.showSnackbar(view, errorMsg, Snackbar.LENGTH_INDEFINITE) {
					setAction(R.string.action_log_in) { gotoLogin() }
					setActionTextColor(actionColor)
				}
				return
			}

			// Only these codes show a message; any other code returns without showing anything.
			val errorMsg = when (responseCode) {
				ApiManager.RESPONSE_ERROR_API -> getString(R.string.error_api_unknown)
				// A rejected response with any error code other than ERROR_AUTH shows
				// errorDataMsg, falling back to the general message when it is null.
				ApiManager.RESPONSE_ERROR_REJECTED -> errorDataMsg ?: getString(R.string.error_general)
				ApiManager.RESPONSE_ERROR_DATA -> getString(R.string.error_api_data)
				else -> return
			}

			AppViewUtils.showSnackbar(view, errorMsg)
		}
	}
}
