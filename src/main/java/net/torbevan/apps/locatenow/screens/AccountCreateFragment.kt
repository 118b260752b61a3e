/*
 * Account sign-up screen. It caps the input lengths, initializes the captcha with the app's
 * ApiManager and wires the buttons. Submit shows a progress dialog and calls userCreate with the
 * typed fields. On success it logs in with the same username and password, then navigates to the
 * map. The dialog stays up across both requests and is hidden in each failure callback and on
 * login success. On a captcha error, the captcha image is reloaded and its answer cleared.
 */
package net.torbevan.apps.locatenow.screens

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.navigation.fragment.findNavController

import net.torbevan.api.ApiManager
import net.torbevan.api.AppNames
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.screens.dialogs.ProgressDialog
import net.torbevan.entities.User
import net.torbevan.screens.components.CaptchaImage

class AccountCreateFragment: BaseAppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        return inflater.inflate(R.layout.frg_account_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initUi()
    }


    private fun initUi() {
        requireView().findViewById<EditText>(R.id.usernameInput)?.let {
            // Assigning filters replaces any set in the layout; this one caps the typed input.
            it.filters = arrayOf(InputFilter.LengthFilter(User.USERNAME_LENGTH_MAX))
        }

        requireView().findViewById<EditText>(R.id.displayInput)?.let {
            it.filters = arrayOf(InputFilter.LengthFilter(User.DISPLAYNAME_LENGTH_MAX))
        }

        requireView().findViewById<EditText>(R.id.emailInput)?.let {
            it.filters = arrayOf(InputFilter.LengthFilter(User.EMAIL_LENGTH_MAX))
        }

        requireView().findViewById<CaptchaImage>(R.id.captchaImage)?.init(app.apiManager)

        requireView().findViewById<Button>(R.id.submitButton)?.let {
            it.setOnClickListener {
                // The request is started before the keyboard is hidden, so the fields are read as
                // typed.
                createAccount()
                hideKeyboard()
            }
        }

        requireView().findViewById<Button>(R.id.cancelButton)?.let {
            it.setOnClickListener {
                hideKeyboard()
                // Cancel just leaves the screen; nothing is sent.
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Maps an API error name to a message. Any unlisted code gives an empty string to
     * processApiResponse.
     */
    private fun getErrorText(errorCode: String): String {
        return when (errorCode) {
            ApiManager.ERROR_WRONG_PW -> getString(R.string.error_account_wrong_pw)
            ApiManager.ERROR_WRONG_EMAIL -> getString(R.string.error_account_wrong_email)
            ApiManager.ERROR_CAPTCHA -> getString(R.string.error_account_wrong_captcha)
            ApiManager.ERROR_WRONG_DISPLAYNAME -> getString(R.string.error_account_wrong_displayname)
            ApiManager.ERROR_WRONG_USERNAME -> getString(R.string.error_account_wrong_username)
            ApiManager.ERROR_NONUNIQUE_USERNAME -> getString(R.string.error_account_nonunique_username)
            ApiManager.ERROR_NONUNIQUE_EMAIL -> getString(R.string.error_account_nonunique_email)
            else -> ""
        }
    }

    private fun createAccount() {
        // Not hidden on userCreate success; logIn's callbacks hide it, so one dialog covers both
        // requests.
        ProgressDialog.show(childFragmentManager, false)

        // Each field is read from the view when the request starts. A missing view sends an empty
        // value.
        app.apiManager.userCreate(
            requireView().findViewById<EditText>(R.id.usernameInput)?.text ?: "",
            requireView().findViewById<EditText>(R.id.displayInput)?.text ?: "",
            requireView().findViewById<EditText>(R.id.emailInput)?.text ?: "",
            requireView().findViewById<EditText>(R.id.pwInput)?.text ?: "",
            requireView().findViewById<CaptchaImage>(R.id.captchaImage)?.captchaId ?: "",
            requireView().findViewById<EditText>(R.id.captchaInput)?.text ?: "",
            AppNames.LOCNOW,
            {
                // Logs in with the same credentials so the new user lands on the map without a
                // separate login.
                logIn()
            },
            { errorCode, details ->
                ProgressDialog.hide()
                // The detail string, not errorCode, selects the specific message.
                processApiResponse(errorCode, details, getErrorText(details))

                // A fresh captcha image is loaded and the old answer cleared, so the next submit
                // sends the new captcha's id with a new answer.
                if (details == ApiManager.ERROR_CAPTCHA) {
                    requireView().findViewById<CaptchaImage>(R.id.captchaImage)?.load()
                    requireView().findViewById<EditText>(R.id.captchaInput)?.setText("")
                }
            }
        )
    }

    private fun logIn() {
        app.apiManager.userLogin(
            requireView().findViewById<EditText>(R.id.usernameInput)?.text ?: "",
            requireView().findViewById<EditText>(R.id.pwInput)?.text ?: "",
            { _, _ ->
                ProgressDialog.hide()
                // Only reached when both account creation and login succeed.
                findNavController().navigate(R.id.action_accountCreateFragment_to_mapFragment)
            },
            { errorCode, details ->
                ProgressDialog.hide()
                // Any login failure shows the same generic message, since the account itself was
                // already created.
                processApiResponse(errorCode, details, getString(R.string.error_login))
            }
        )
    }
}
