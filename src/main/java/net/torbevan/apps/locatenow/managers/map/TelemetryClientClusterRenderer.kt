/*
 * Draws the map markers for telemetry clients that a clustering manager groups, choosing each
 * marker's icon and stacking order from the current selection, and slides single markers to new
 * coordinates. For each cluster or item, the onBefore hook puts a default image from the image
 * provider on the marker options. The matching Rendered hook then asks the provider for a
 * client-specific image, which a callback sets on the live marker, and fixes the anchor and
 * z-index. Selection lives in two fields that only select and deselect change and that every
 * render reads afresh. Position updates tell the algorithm and then re-cluster through the
 * manager, either at once or when a slide animation ends.
 */
package net.torbevan.apps.locatenow.managers.map

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.ClusterManager

import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.managers.map.EnhancedClusterRenderer
import net.torbevan.managers.map.EnhancedClusteringAlgorithm

/**
 * The manager and algorithm are kept so position updates can change an item in the algorithm and
 * then trigger re-clustering. animationDuration is the slide time in milliseconds given to each
 * animator.
 */
class TelemetryClientClusterRenderer(
    context: Context, map: GoogleMap,
    private val manager: ClusterManager<TelemetryClientClusterItem>,
    private val algorithm: EnhancedClusteringAlgorithm<TelemetryClientClusterItem>,
    private val animationDuration: Int
) :
    EnhancedClusterRenderer<TelemetryClientClusterItem>(context, map, manager) {

    /**
     * Builds every marker bitmap, and setMapType passes the map type on to it.
     */
    private val markerImgProvider = ClientMarkerImageProvider(context)

    /**
     * Each select call sets one of these and clears the other, and deselect clears both, so at
     * most one is non-null afterwards.
     */
    private var selectedItem: TelemetryClientClusterItem? = null
    private var selectedCluster: Cluster<TelemetryClientClusterItem>? = null

    /**
     * Holds the slide animators that are still tracked. Each one is added after it starts and
     * removed on cancel, on end, or when moving its marker throws.
     */
    internal val positionAnimators = mutableListOf<ValueAnimator>()

    init {
        minClusterSize = 1
    }

    // Selected markers are drawn above all others
    private fun determineMarkerZIndex(state: Int): Float {
        return when (state) {
            MarkerStates.SELECTED -> 20f
            else -> 10f
        }
    }

    // Normal: nothing selected; dimmed: something else is selected
    private fun determineMarkerState(client: ITelemetryClient): Int {
        return when {
            client == selectedItem?.client -> MarkerStates.SELECTED
            // Normal holds only while neither an item nor a cluster is selected. Any selection
            // dims every other marker.
            selectedItem == null && selectedCluster == null -> MarkerStates.NORMAL
            else -> MarkerStates.DIMMED
        }
    }

    /**
     * Same rule as for a client, but matched against the selected cluster by equality. For
     * example, while an item is selected, every cluster here comes out dimmed.
     */
    private fun determineMarkerState(cluster: Cluster<TelemetryClientClusterItem>): Int {
        return when {
            cluster == selectedCluster -> MarkerStates.SELECTED
            selectedItem == null && selectedCluster == null -> MarkerStates.NORMAL
            else -> MarkerStates.DIMMED
        }
    }

    /**
     * Runs before the cluster marker exists, so only a default image chosen by the item count and
     * state can be set. The tailored image follows in onClusterRendered.
     */
    override fun onBeforeClusterRendered(
        cluster: Cluster<TelemetryClientClusterItem>?,
        markerOptions: MarkerOptions?
    ) {
        cluster?.let {
            val markerState = determineMarkerState(it)
            val markerImg = markerImgProvider.getDefaultClusterMarkerImage(it.items.size, markerState)
            markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(markerImg))
        }
    }

    override fun onClusterRendered(
        cluster: Cluster<TelemetryClientClusterItem>?,
        marker: Marker?
    ) {
        cluster ?: return
        
        // The image request gets all of the cluster's clients, not just the count used for the
        // default image.
        val clients = cluster.items.map { it.client }
        val markerState = determineMarkerState(cluster)
        
        // The image arrives through a callback. If the marker is null, the image is not applied
        // anywhere.
        markerImgProvider.getClusterMarkerImage(clients, markerState) { img ->
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(img))
        }
        marker?.run { 
            // Anchor (0.5, 1) puts the bottom centre of the icon on the position. A selected state
            // raises the z-index from 10 to 20.
            setAnchor(0.5f, 1f)
            zIndex = determineMarkerZIndex(markerState)
        }
    }

    /**
     * Mirrors the cluster hook for one item: a default image chosen only by state, which
     * onClusterItemRendered replaces.
     */
    override fun onBeforeClusterItemRendered(
        item: TelemetryClientClusterItem?,
        markerOptions: MarkerOptions?
    ) {
        item?.let {
            val state = determineMarkerState(it.client)
            markerOptions?.icon(BitmapDescriptorFactory.fromBitmap(markerImgProvider.getDefaultMarkerImage(state)))
        }
    }

    override fun onClusterItemRendered(
        clusterItem: TelemetryClientClusterItem?,
        marker: Marker?
    ) {
        clusterItem ?: return

        val client = clusterItem.client
        val markerState = determineMarkerState(client)
        markerImgProvider.getMarkerImage(client, markerState) { img ->
            marker?.setIcon(BitmapDescriptorFactory.fromBitmap(img))
        }
        marker?.run { 
            setAnchor(0.5f, 1f)
            zIndex = determineMarkerZIndex(markerState)
        }
    }

    /**
     * Only the fields change here. The new states take effect the next time a render hook draws a
     * marker.
     */
    fun select(item: TelemetryClientClusterItem) {
        val (prevItem, prevCluster) = selectedItem to selectedCluster
        selectedCluster = null
        selectedItem = item
    }
    
    fun select(cluster: Cluster<TelemetryClientClusterItem>) {
        val (prevItem, prevCluster) = selectedItem to selectedCluster
        selectedItem = null
        selectedCluster = cluster
    }

    fun deselect() {
        val (prevItem, prevCluster) = selectedItem to selectedCluster
        selectedItem = null
        selectedCluster = null
    }

    /**
     * Re-runs the Rendered hook on the existing marker, so its state, image, anchor and z-index
     * are recomputed. A null marker from getMarker is accepted by the hook.
     */
    private fun renderItem(item: TelemetryClientClusterItem) {
        onClusterItemRendered(item, getMarker(item))
    }

    private fun renderCluster(cluster: Cluster<TelemetryClientClusterItem>) {
        onClusterRendered(cluster, getMarker(cluster))
    }

    fun updateItemPosition(item: TelemetryClientClusterItem, animate: Boolean = true) {
        val telemetry = item.client.telemetry
        // Without telemetry or coordinates there is no target, so nothing changes.
        if (telemetry == null || telemetry.locCoordsEmpty()) {
            return
        }
        val marker = getMarker(item)
        if (marker == null) {
            // marker not on the map: update the item in the algorithm instead
            algorithm.updateItem(item)
            manager.cluster() // re-cluster
            return
        }
        if (!animate) {
            // Moved at once, and the algorithm learns the position as it does after a slide.
            marker.position = LatLng(telemetry.latitude!!, telemetry.longitude!!)
            algorithm.updateItem(item)
            manager.cluster() // re-cluster
            return
        }
        // Each coordinate is interpolated on its own, from the marker's current position to the
        // telemetry position. For example, going from latitude 10 to 12 with the default easing,
        // the marker sits at about 11 halfway through the duration.
        val latitudeHolder = PropertyValuesHolder.ofFloat("latitude", marker.position.latitude.toFloat(), telemetry.latitude!!.toFloat())
        val longitudeHolder = PropertyValuesHolder.ofFloat("longitude", marker.position.longitude.toFloat(), telemetry.longitude!!.toFloat())
        val animator = ValueAnimator.ofPropertyValuesHolder(latitudeHolder, longitudeHolder).apply { 
            duration = animationDuration.toLong()
        }
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                // Values are read back by the holder names set above, so these names must match.
                val newLatitude = valueAnimator.getAnimatedValue("latitude") as Float
                val newLongitude = valueAnimator.getAnimatedValue("longitude") as Float
                try {
                    marker.position = LatLng(newLatitude.toDouble(), newLongitude.toDouble())
                } catch (e: Exception) {
                    // If setting the position throws, this animator is no longer tracked, but it
                    // is not cancelled and keeps running.
                    positionAnimators.remove(animator)
                }
            }
        })
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
                positionAnimators.remove(animator)
            }
            // The algorithm learns the new position only once the slide finishes, so clusters are
            // recomputed a single time when the marker arrives rather than on every frame.
            override fun onAnimationEnd(animation: Animator) {
                positionAnimators.remove(animator)
                algorithm.updateItem(item)
                manager.cluster() // re-cluster
            }
            override fun onAnimationStart(animation: Animator) {
            }
            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animator.start()
        positionAnimators.add(animator)
    }

    /**
     * Only the image provider is told; no marker is redrawn here.
     */
    fun setMapType(type: Int) {
        markerImgProvider.setMapType(type)
    }

}
