package net.torbevan.apps.locatenow.utils

import android.content.res.Resources
import net.torbevan.apps.locatenow.R

object ApiReadables {
    fun contactRequestErrorToText(res: Resources, errorCode: String): String {
        // An empty code gives empty text. Unknown codes fall back to the generic add-contact
        // error.
        return when (errorCode) {
            "us" -> res.getString(R.string.error_contact_add_us)
            "max" -> res.getString(R.string.error_contact_add_max)
            "existing" -> res.getString(R.string.error_contact_add_existing)
            "" -> ""
            else -> res.getString(R.string.error_contact_add)
        }
    }
}
