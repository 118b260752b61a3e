/*
 * Renders the bitmaps shown as map markers, one kind for a single client and one for a cluster of
 * clients. A single marker tints a background drawable for its state and map type, then draws the
 * client's picture at a fixed inset. A cluster marker shows either two to four overlapping
 * pictures or a people icon with a count. Pictures arrive through ClientPicSetter callbacks, and a
 * scaled default picture is used when one can't be set. The map type given to setMapType is shared
 * state that picks the satellite colours for every image built after it.
 */
package net.torbevan.apps.locatenow.managers.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap

import kotlin.math.min

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.utils.ClientPicSetter
import net.torbevan.utils.GraphicUtils
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.clamp

class ClientMarkerImageProvider(private val context: Context) {

    companion object {
        /**
         * Caps how many pictures a cluster fetches and draws, and is the largest cluster drawn
         * with pictures rather than a counter, so a cluster of 5 shows the counter.
         */
        private const val CLUSTER_USERPICS_MAX = 4
        /**
         * Counts above this are written as "99+"; 99 itself is still printed as digits.
         */
        private const val CLUSTER_COUNTER_MAX = 99
    }

    private val markerWidth: Int = context.resources.getDimensionPixelSize(R.dimen.map_marker3_width)
    private val markerHeight: Int = context.resources.getDimensionPixelSize(R.dimen.map_marker3_height)
    /**
     * Opacity passed to GraphicUtils.applyOpacity for DIMMED markers, read as a float from a
     * dimension resource.
     */
    private val markerDimmedAlpha: Float = ResourceUtils.getFloatRes(context, R.dimen.map_marker_dimmed_alpha)
    /**
     * Used as both the x and the y inset, so the picture sits the same distance from the top and
     * left edges.
     */
    private val markerClientPicOffset = context.resources.getDimensionPixelSize(R.dimen.map_marker_pic_offset).toFloat()

    private val clusterWidth: Int = context.resources.getDimensionPixelSize(R.dimen.map_cluster_width)
    private val clusterHeight: Int = context.resources.getDimensionPixelSize(R.dimen.map_cluster_height)
    private val clusterClientPicOffset = context.resources.getDimensionPixelSize(R.dimen.map_cluster_pic_offset).toFloat()
    /**
     * Horizontal span shared out among the cluster pictures: the first picture is shifted right by
     * all of it, the last by none.
     */
    private val clusterClientPicXOffsetRight = context.resources.getDimensionPixelSize(R.dimen.map_cluster_pic_xoffset_multiple).toFloat()

    /**
     * The same resource is passed to ClientPicSetter, so fetched and default pictures are asked
     * for at one size.
     */
    private val clientPicSizeResId = R.dimen.map_marker_pic_size
    private val clientPicSize = context.resources.getDimensionPixelSize(clientPicSizeResId)
    private val clientPicSizeHalf = clientPicSize / 2f

    private val nonSelectedMarkerColor = ContextCompat.getColor(context, R.color.colorMapMarkerBg)
    private val selectedMarkerColor = ContextCompat.getColor(context, R.color.colorAccent)
    /**
     * Opaque white, used for unselected markers over satellite imagery.
     */
    private val nonSelectedSatelliteMarkerColor = 0xFFFFFFFFL.toInt()
    private val selectedSatelliteMarkerColor = ContextCompat.getColor(context, R.color.colorAccentLight2)

    private val typeface: Typeface? = ResourcesCompat.getFont(context, R.font.noto_sans_regular)
    private val clusterCounterTextSize: Float = ResourceUtils.dpToPx(context.resources, 14f)

    private val clientPicSetter = ClientPicSetter(context, clientPicSizeResId)

    /**
     * Read by getBgColor at build time, so a change affects only images built after it.
     */
    private var mapType = GoogleMap.MAP_TYPE_NORMAL

    fun setMapType(type: Int) { mapType = type }
    /**
     * Hybrid maps get the satellite colours too.
     */
    private fun isSatellite() = mapType == GoogleMap.MAP_TYPE_SATELLITE || mapType == GoogleMap.MAP_TYPE_HYBRID

    private fun getDefaultClientPic(): Bitmap {
        // The drawable's bitmap is scaled to a clientPicSize square with filtering.
        val resourceBitmap = (ContextCompat.getDrawable(context, R.drawable.userpic_default) as BitmapDrawable).bitmap
        return Bitmap.createScaledBitmap(resourceBitmap, clientPicSize, clientPicSize, true)
    }

    fun getMarkerImage(telClient: ITelemetryClient, state: Int, callback: (Bitmap) -> Unit) {
        // The first lambda gets the client's picture, and the second runs when none can be set and
        // uses the default, so the callback gets a marker in both cases.
        clientPicSetter.setClientPic(telClient.asClient(), { bitmap ->
            val markerBitmap = buildMarkerImage(bitmap, state)
            callback(markerBitmap)
        }, {
            val markerBitmap = buildMarkerImage(getDefaultClientPic(), state)
            callback(markerBitmap)
        })
    }

    fun getDefaultMarkerImage(state: Int = MarkerStates.NORMAL) = buildMarkerImage(getDefaultClientPic(), state)

    private fun buildMarkerImage(clientBitmap: Bitmap, markerState: Int = MarkerStates.NORMAL): Bitmap {
        // Layers go bottom-up: the tinted background, then the picture, then for DIMMED an opacity
        // pass over the finished canvas.
        val bitmap = Bitmap.createBitmap(markerWidth, markerHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.map_marker_3)
        val bgColor = getBgColor(markerState)
        backgroundDrawable?.run {
            // SRC_IN keeps the drawable's shape and replaces its colours with bgColor.
            setColorFilter(bgColor, PorterDuff.Mode.SRC_IN)
            alpha = 255
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
        val paint = Paint().apply {
            alpha = 255
        }
        canvas.drawBitmap(clientBitmap, markerClientPicOffset, markerClientPicOffset, paint)
        if (markerState == MarkerStates.DIMMED) {
            GraphicUtils.applyOpacity(canvas, markerDimmedAlpha)
        }
        return bitmap
    }

    fun getClusterMarkerImage(telClients: List<ITelemetryClient>, state: Int,
                              callback: (Bitmap) -> Unit) {
        // Only the first CLUSTER_USERPICS_MAX clients get pictures, but telClients.size is still
        // passed as the cluster size: with 10 clients, 4 pictures are fetched and the counter
        // reads 10.
        val shownClients = telClients.subList(0, min(telClients.size, CLUSTER_USERPICS_MAX))
        // One place per shown client, in list order; a picture that can't be set takes the
        // default one, as in getMarkerImage.
        val clientBitmaps = arrayOfNulls<Bitmap>(shownClients.size)
        shownClients.forEachIndexed { index, client ->
            val onBitmap = { bitmap: Bitmap ->
                clientBitmaps[index] = bitmap
                // Builds and delivers once every shown client has a picture, and again when one
                // arrives later in place of a default.
                if (clientBitmaps.all { b -> b != null }) {
                    val markerBitmap = buildClusterMarkerImage(telClients.size, clientBitmaps.filterNotNull(), state)
                    callback(markerBitmap)
                }
            }
            clientPicSetter.setClientPic(client.asClient(), onBitmap, { onBitmap(getDefaultClientPic()) })
        }
    }

    fun getDefaultClusterMarkerImage(clientsNumber: Int, state: Int): Bitmap {
        val pics = ArrayList<Bitmap>()
        // clientsNumber, not the clamped count, still decides pictures versus counter below.
        val clamped = clientsNumber.clamp(0, CLUSTER_USERPICS_MAX)
        for (i in 0 until clamped) {
            pics.add(getDefaultClientPic())
        }
        return buildClusterMarkerImage(clientsNumber, pics, state)
    }

    // No more than CLUSTER_USERPICS_MAX photo in cluster marker image.
    private fun buildClusterMarkerImage(clusterSize: Int, clientBitmaps: List<Bitmap>, markerState: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(clusterWidth, clusterHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val backgroundDrawable = ContextCompat.getDrawable(context, R.drawable.map_cluster_1)
        val bgColor = getBgColor(markerState)
        backgroundDrawable?.run {
            setColorFilter(bgColor, PorterDuff.Mode.SRC_IN)
            alpha = 255
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
        }
        // Example: 1 client, or 5 or more, gets the counter; 2, 3 or 4 get overlapping pictures.
        if (2 > clusterSize || CLUSTER_USERPICS_MAX < clusterSize) {
            drawClusterCounter(canvas, clusterSize)
        }
        else {
            drawClusterUserpics(canvas, clientBitmaps, bgColor)
        }
        if (markerState == MarkerStates.DIMMED) {
            GraphicUtils.applyOpacity(canvas, markerDimmedAlpha)
        }
        return bitmap
    }

    private fun getBgColor(markerState: Int): Int {
        // Only the map type and whether the state is SELECTED choose the colour; NORMAL and DIMMED
        // share the unselected colour, and dimming is applied later.
        return if (!isSatellite() && markerState != MarkerStates.SELECTED) nonSelectedMarkerColor
        else if (!isSatellite() && markerState == MarkerStates.SELECTED) selectedMarkerColor
        else if (isSatellite() && markerState != MarkerStates.SELECTED) nonSelectedSatelliteMarkerColor
        else if (isSatellite() && markerState == MarkerStates.SELECTED) selectedSatelliteMarkerColor
        else nonSelectedMarkerColor
    }

    private fun drawClusterUserpics(canvas: Canvas, clientBitmaps: List<Bitmap>, bgColor: Int) {
        // Cluster can only contain from 2 to CLUSTER_USERPICS_MAX userpics
        if (2 > clientBitmaps.size || CLUSTER_USERPICS_MAX < clientBitmaps.size) return

        // With three pictures the step is half the span, so x runs span+offset, span/2+offset,
        // offset from right to left; two pictures sit at the two ends.
        val clusterClientPicOffsetXStep = clusterClientPicXOffsetRight / (clientBitmaps.size - 1)
        val userpicBorderGap = ResourceUtils.dpToPx(context.resources, 2f)
        val paint = Paint().apply {
            color = bgColor
        }

        clientBitmaps.forEachIndexed { index, bitmap ->
            val x = clusterClientPicXOffsetRight + clusterClientPicOffset - clusterClientPicOffsetXStep * index
            if (index > 0) {
                // Each picture after the first is drawn over the one before, and this
                // background-coloured circle, shifted right by userpicBorderGap, shows as a gap
                // that separates them.
                canvas.drawCircle(x + clientPicSizeHalf + userpicBorderGap, clusterClientPicOffset + clientPicSizeHalf, clientPicSizeHalf, paint)
            }
            canvas.drawBitmap(bitmap, x, clusterClientPicOffset, null)
        }
    }

    private fun drawClusterCounter(canvas: Canvas, clusterSize: Int) {
        // A 20dp people icon at (8dp, 4dp), tinted white, with the count text to its right.
        val iconSize = ResourceUtils.dpToPx(context.resources, 20f).toInt()

        val iconX = ResourceUtils.dpToPx(context.resources, 8f).toInt()
        val iconY = ResourceUtils.dpToPx(context.resources, 4f).toInt()
        val iconEndX = iconX + iconSize
        val iconEndY = iconY + iconSize
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_people_black_24dp)
        drawable?.run {
            setColorFilter(0xFFFFFFFFL.toInt(), PorterDuff.Mode.SRC_IN)
            setBounds(iconX, iconY, iconEndX, iconEndY)
            draw(canvas)
        }

        val clusterCounterText = if (clusterSize <= CLUSTER_COUNTER_MAX) clusterSize.toString() else "99+"
        val textPaint = TextPaint().apply {
            color = 0xFFFFFFFFL.toInt()
            typeface = this@ClientMarkerImageProvider.typeface
            textSize = clusterCounterTextSize
            isAntiAlias = true
        }
        // The text may use the width left after the icon, less a 4dp end margin.
        val layoutWidth = (canvas.width - iconEndX - ResourceUtils.dpToPx(context.resources, 4f)).toInt()

        var leftMarginOffset = 0f
        // Make the text look visually centered on vertical axis.
        if (2 > clusterCounterText.length) {
            leftMarginOffset = ResourceUtils.dpToPx(context.resources, 4f)
        }
        val layoutX = iconEndX.toFloat() + ResourceUtils.dpToPx(context.resources, 5f) + leftMarginOffset
        val layoutY = ResourceUtils.dpToPx(context.resources, 3.5f)
        val layout = StaticLayout(clusterCounterText, textPaint, layoutWidth,
            Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        // StaticLayout draws at the canvas origin, so the canvas is translated to place the text.
        canvas.translate(layoutX, layoutY)
        layout.draw(canvas)
    }
}
