/*
 * Shows the login form and sends the typed username and password through the app's API manager
 * while a progress dialog is open. Success navigates to the map screen. Failure hides the dialog
 * and passes the status and error to processApiResponse with a generic login error text. Once the
 * view exists, a location-permission dialog appears if the permission check fails.
 */
package net.torbevan.apps.locatenow.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.navigation.fragment.findNavController
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.screens.dialogs.LocPermissionDialog
import net.torbevan.apps.locatenow.screens.dialogs.ProgressDialog

/**
 * This fragment offers user authentication.
 */
class LoginFragment: BaseAppFragment() {

    companion object {

        fun newInstance() = LoginFragment()

    }

    /**
     * Assigned in onCreateView, so initUi and logIn must only run after the layout has been
     * inflated.
     */
    lateinit var layout: View

    //
    // Lifecycle events
    //
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.frg_login, container, false ).also { layout = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi()
        if(! app.permissionManager.checkLocation(requireContext())) {
            LocPermissionDialog.show(childFragmentManager)
        }
    }

    private fun initUi() {
        // Connect to login API
        layout.findViewById<View>(R.id.submitButton).setOnClickListener {
            logIn()
            // The keyboard is hidden right after the request is started, without waiting for a
            // response.
            hideKeyboard()
        }
        // Register link
        layout.findViewById<View>(R.id.accountCreateButton).setOnClickListener {
            hideKeyboard()
            findNavController().navigate(R.id.action_loginFragment_to_accountCreate)
        }
    }

    private fun logIn() {
        ProgressDialog.show(childFragmentManager, false)
        // The EditText contents are passed as their Editable text, read at the moment of the
        // click.
        app.apiManager.userLogin(
            layout.findViewById<EditText>(R.id.usernameInput).text, layout.findViewById<EditText>(R.id.pwInput).text,
            { _, _ ->
                ProgressDialog.hide()
                // Both callbacks close the progress dialog before acting, so it does not stay open
                // after either outcome.
                findNavController().navigate(R.id.action_loginFragment_to_mapFragment)
            },
            { statusCode, errorContent ->
                ProgressDialog.hide()
                processApiResponse(statusCode, errorContent, getString(R.string.error_login))
            }
        )
    }
}
