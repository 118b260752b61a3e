/*
 * Sets a client's picture in one of two ways, chosen by the form of the client's pic value. A URL
 * pic is loaded through Picasso, cropped to a circle and resized to a square. A color pic becomes
 * a generated bitmap: a tinted disc with a person icon inside a colored ring, cached per client
 * id. Each form has two entry points. One fills an ImageView. The other reports through callbacks:
 * onDefault while loading or on failure, and onSuccess with the bitmap.
 */
package net.torbevan.apps.locatenow.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import java.lang.Math.rint
import net.torbevan.apps.locatenow.R
import net.torbevan.entities.base.DisplayableClient
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.toNullIfBlank

class ClientPicSetter(context: Context, @DimenRes sizeResId: Int) {
    /**
     * Side length in pixels, used both for the Picasso resize and for the generated color bitmaps.
     */
    private val picSize: Int = context.resources.getDimensionPixelSize(sizeResId)
    /**
     * One drawable shared by every generated bitmap. Its bounds are set once in init, and its
     * color filter is replaced on each generation.
     */
    private val defaultPicIcon: Drawable =
            ContextCompat.getDrawable(context, R.drawable.ic_person_black_24dp)!!
    private val defaultPicOuterRingWidth: Float = ResourceUtils.dpToPx(context.resources, 4f)
    private val circleTransformation = CropCircleTransformation()
    /**
     * Keyed only by client id and never cleared here, so a client's later color change is not
     * picked up.
     */
    private val colorPicCache = mutableMapOf<Long, Bitmap>()
    private val defaultColor = ContextCompat.getColor(context, R.color.colorPrimary)
    /**
     * Picasso holds a Target only weakly, so each one is kept here until its load ends.
     */
    private val pendingTargets = mutableSetOf<Target>()

    init {
        // The icon is inset by 20% on each side. For example, picSize 100 gives ipad 20, so the
        // icon covers a centered 60 px square from 20 to 80.
        val ipad = rint(picSize * 0.2).toInt()
        defaultPicIcon.setBounds(ipad, ipad, (picSize - ipad), (picSize - ipad))
    }

    fun setClientPic(client: DisplayableClient?, imageView: ImageView) {
        val pic = client?.pic
        // If the pic is neither a URL nor a color, nothing is set and the view keeps its earlier
        // content.
        when {
            DisplayableClient.isUrlPic(pic) -> loadUrlPic(pic, imageView)
            DisplayableClient.isColorPic(pic) -> setColorPic(client?.id, pic, imageView)
        }
    }

    fun setClientPic(client: DisplayableClient?, onSuccess: (Bitmap) -> Unit, onDefault: () -> Unit) {
        val pic = client?.pic
        when {
            // If the pic is neither form, neither callback is called.
            DisplayableClient.isUrlPic(pic) -> loadUrlPic(pic, onSuccess, onDefault)
            DisplayableClient.isColorPic(pic) -> setColorPic(client?.id, pic, onSuccess)
        }
    }

    private fun loadUrlPic(pic: String?, imageView: ImageView) {
        var req = Picasso.get()
                .load(pic.toNullIfBlank())
                .transform(circleTransformation)
                .placeholder(R.drawable.userpic_default)
                .error(R.drawable.userpic_default)
        // Picasso needs a target size for centerCrop, which the following resize supplies before
        // into().
        req = req.centerCrop()
        req = req.resize(picSize, picSize)
        req.into(imageView)
    }

    private fun loadUrlPic(pic: String?, onSuccess: (Bitmap) -> Unit, onDefault: () -> Unit) {
        var req = Picasso.get()
                .load(pic.toNullIfBlank())
                .transform(circleTransformation)
                .placeholder(R.drawable.userpic_default)
                .error(R.drawable.userpic_default)
        req = req.centerCrop()
        req = req.resize(picSize, picSize)
        val target = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                // onDefault runs while the load is pending, so a caller can get onDefault and then
                // onSuccess for the same request.
                onDefault()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                pendingTargets.remove(this)
                onDefault()
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                pendingTargets.remove(this)
                bitmap?.let { onSuccess(it) }
            }
        }
        // The target is added before into(), because on a memory-cache hit Picasso can call
        // onBitmapLoaded within into(). That callback then finds the target and removes it.
        pendingTargets.add(target)
        req.into(target)
    }

    private fun setColorPic(clientId: Long?, pic: String?, imageView: ImageView) {
        imageView.setImageBitmap(getColorPicBitmap(clientId, pic))
    }

    private fun setColorPic(clientId: Long?, pic: String?, onSuccess: (Bitmap) -> Unit) {
        onSuccess(getColorPicBitmap(clientId, pic))
    }

    private fun getColorPicBitmap(clientId: Long?, pic: String?): Bitmap {
        // A cached bitmap wins over the pic value, and callers without an id always get a freshly
        // drawn bitmap.
        return if (clientId != null && colorPicCache.containsKey(clientId))
            colorPicCache[clientId]!!
        else {
            // substringAfter returns the whole string when the prefix is absent. A color part such
            // as ff8800 is parsed as #ff8800.
            val color = (pic ?: "").substringAfter(DisplayableClient.PREFIX_PIC_COLOR)
            val colorInt = try {
                Color.parseColor("#${color}")
            } catch (e: IllegalArgumentException) {
                defaultColor
            }
            val colorBitmap = generateColorPic(colorInt)
            if (clientId != null) colorPicCache[clientId] = colorBitmap
            colorBitmap
        }
    }

    private fun generateColorPic(color: Int): Bitmap {
        val (cx, cy) = (picSize / 2f).let { it to it }
        // The ring's radius is inset by half the stroke width, so the stroke stays inside the
        // bitmap. For example, a 100 px picture with an 8 px stroke gives r 46, so the stroke
        // spans radii 42 to 50.
        val r = cx - defaultPicOuterRingWidth / 2
        // The inner disc has 80% of the half size, for example 40 px for a 100 px picture.
        val innerR = cx * 0.8f
        val picBitmap = Bitmap.createBitmap(picSize, picSize, Bitmap.Config.ARGB_8888)
        val picCanvas = Canvas(picBitmap)
        // The disc is the color moved 20% toward black for light colors and toward white for dark
        // ones, so it stands out from the ring.
        val iconBackgroundColor = if (ColorUtils.calculateLuminance(color) > 0.5) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        val iconColor = ColorUtils.blendARGB(color, iconBackgroundColor, 0.2f)
        // The icon is near-black on a light disc and white on a dark one. These Long literals are
        // turned into Int where the filter is built.
        val iconForegroundColor = if (ColorUtils.calculateLuminance(iconColor) > 0.5) 0xFF111111 else 0xFFFFFFFF
        val picPaint = Paint()
        // Order matters: the paint starts in fill style for the disc and the icon, and only then
        // switches to stroke and the ring color for the outer circle.
        picCanvas
                .apply {
                    picPaint.apply {
                        setColor(iconColor)
                        drawCircle(cx, cy, innerR, picPaint)
                        defaultPicIcon.colorFilter =
                                PorterDuffColorFilter(iconForegroundColor.toInt(), PorterDuff.Mode.SRC_IN)
                        defaultPicIcon.draw(picCanvas)
                        style = Paint.Style.STROKE
                        setColor(color)
                        strokeWidth = defaultPicOuterRingWidth
                    }
                }
                .apply {
                    drawCircle(cx, cy, r, picPaint)
                }
        return picBitmap
    }
}
