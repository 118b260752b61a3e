/*
 * Reads resource values as plain numbers: a float stored in a value resource, and a dp length
 * converted to pixels using the display's density.
 */
package net.torbevan.utils

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

class ResourceUtils {
    companion object {
        fun getFloatRes(context: Context, resId: Int): Float {
            val value = TypedValue()
            // resolveRefs = true follows references through to the final value.
            context.resources.getValue(resId, value, true)
            return value.float
        }
        fun dpToPx(res: Resources, dp: Float): Float {
            // For example, at density 2.0, 16dp gives 32px.
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.displayMetrics)
        }
    }
}
