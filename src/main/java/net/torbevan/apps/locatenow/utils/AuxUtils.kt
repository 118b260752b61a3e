/*
 * Builds the display version from a fixed version number with a " (public alpha)" suffix and
 * formats it into the version_value string resource.
 */
package net.torbevan.apps.locatenow.utils

import android.content.res.Resources
import net.torbevan.apps.locatenow.R

class AuxUtils{
    companion object {
        fun getAppVersionFull(res: Resources): String {
            val ver = StringBuilder("0.2.2")
            if("public alpha".isNotBlank())
                ver.append(" (public alpha)")
            return res.getString(R.string.version_value, ver)
        }
    }
}
