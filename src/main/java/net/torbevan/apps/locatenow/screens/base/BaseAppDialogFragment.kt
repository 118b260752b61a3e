/*
 * Base dialog fragment that, when a subclass turns on useLiveService, starts and binds LiveService
 * once the app's ready dispatcher completes, and unbinds it in onStop. Subclasses react through
 * onLiveServiceBound and onLiveServiceUnbound. API errors go to the parent BaseAppFragment, which
 * shows them anchored on this dialog's root view.
 */
package net.torbevan.apps.locatenow.screens.base

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Context.BIND_AUTO_CREATE
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import net.torbevan.apps.locatenow.App
import net.torbevan.apps.locatenow.services.LiveService
import net.torbevan.bricks.PendingsDispatcher
import net.torbevan.screens.base.BaseDialogFragment

abstract class BaseAppDialogFragment : BaseDialogFragment() {

    lateinit var app: App
        private set

    /**
     * Checked separately in onStart and onStop; removing the ready listener in onStop does not
     * depend on it, but the unbind does.
     */
    protected open val useLiveService: Boolean = false
    protected var liveService: LiveService? = null

    private val liveServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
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

    init {
        // Set at construction, so the windowBgNone flag is present before any lifecycle call; a
        // caller that later assigns its own arguments Bundle replaces it.
        arguments = Bundle().apply {
            putBoolean("windowBgNone", true)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        app = (context as Activity).application as App
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog exists from here on, and is shown only in onStart.
        dialog?.window?.attributes?.run {
            windowAnimations = net.torbevan.apps.locatenow.R.style.dialog //set style
        }
        view.setOnClickListener { hideKeyboard() }
    }


    override fun onStart() {
        super.onStart()
        if (useLiveService) {
            // The service is not started here, but when readyDispatcher calls
            // readyListener.onComplete.
            app.readyDispatcher.addListener(readyListener)
        }
    }


    override fun onStop() {
        app.readyDispatcher.removeListener(readyListener)
        // Runs even if nothing was bound, for example when onStop comes before the app is ready;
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
        LiveService.start(requireContext())
        // Passes a fixed false as the second argument, where BaseAppFragment passes
        // switchToLiveForeground.
        val intent = LiveService.getBindingIntent(context!!, false)
        activity?.bindService(intent, liveServiceConnection, BIND_AUTO_CREATE)
    }


    protected open fun onLiveServiceBound() {}


    protected open fun onLiveServiceUnbound() {}


    fun getParent(): BaseAppFragment? {
        return parentFragment as? BaseAppFragment
    }


    fun processApiResponse(
        responseCode: Int,
        errorCode: String,
        errorDataMsg: String? = null
    ) {
        // The snackbar is anchored on this dialog's rootView rather than the parent's view;
        // without a BaseAppFragment parent the response is dropped.
        getParent()?.processApiResponse(responseCode, errorCode, errorDataMsg, rootView)
    }

}
