/*
 * Provides a tiny placeholder bitmap and a helper that scales the alpha of whatever is already
 * drawn.
 */
package net.torbevan.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff

class GraphicUtils {
    companion object {

        fun createDummyBitmap(recycled: Boolean = true): Bitmap {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
                if (recycled) recycle()
            }
        }

        fun applyOpacity(canvas: Canvas, opacity: Float) {
            // Opacity 0.5 gives 127, which is shifted into the alpha byte as 0x7F000000. DST_IN
            // then keeps the existing pixels scaled by that alpha.
            val transparency = (opacity * 255).toInt()
            canvas.drawColor(transparency shl 24, PorterDuff.Mode.DST_IN)
        }

        fun applyOpacity(mutableBitmap: Bitmap, opacity: Float) {
            if (!mutableBitmap.isMutable) return
            val canvas = Canvas(mutableBitmap)
            applyOpacity(canvas, opacity)
        }
    }
}
