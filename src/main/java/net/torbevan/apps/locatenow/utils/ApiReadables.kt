/*
 * Turns a contact-request error code from ApiManager into a localized message. Three codes have
 * their own strings, an empty code gives an empty string, and any other code gives a generic error
 * message.
 */
package net.torbevan.apps.locatenow.utils

import android.content.res.Resources
import net.torbevan.api.ApiManager
import net.torbevan.apps.locatenow.R

object ApiReadables {
    fun contactRequestErrorToText(res: Resources, errorCode: String): String {
        return when (errorCode) {
            ApiManager.ERROR_US -> res.getString(R.string.error_contact_add_us)
            ApiManager.ERROR_MAX -> res.getString(R.string.error_contact_add_max)
            ApiManager.ERROR_EXISTING -> res.getString(R.string.error_contact_add_existing)
            "" -> ""
            else -> res.getString(R.string.error_contact_add)
        }
    }
}
