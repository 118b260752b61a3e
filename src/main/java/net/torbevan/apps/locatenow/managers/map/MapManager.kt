package net.torbevan.apps.locatenow.managers.map

import android.content.Context
import android.os.Looper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.TelemetryAnalyzer
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.entities.base.ITelemetryClient
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.managers.LocationManager
import net.torbevan.apps.locatenow.utils.toLatLng
import net.torbevan.bricks.Dispatcher
import net.torbevan.bricks.Repeater
import net.torbevan.managers.map.EnhancedClusteringAlgorithm

class MapManager
  constructor(
    private val context: Context,
    private val config: AppConfigManager,
    private val repo: AppRepo,
    internal val locManager: LocationManager,
  ) {
  interface Listener {
    /**
     * Invoked when the camera started to follow the selected contact.
     */
    fun onFollow()

    /**
     * Invoked when the camera stopped to follow the selected contact.
     */
    fun onUnfollow()

    /**
     * Invoked when a contact got selected.
     *
     * @param client The [ITelemetryClient] object representing
     * the selected contact.
     */
    fun onContactSelect(client: ITelemetryClient)

    /**
     * Invoked when a cluster of contacts got selected.
     *
     * @param clients List of cluster items.
     */
    fun onContactClusterSelect(clients: List<ITelemetryClient>)

    /**
     * Invoked when the selected contact/cluster of contact got deselected.
     */
    fun onContactOrClusterDeselect()
  }

  companion object {
    const val ZOOM_DEFAULT = 12f
    const val ANIMATION_DURATION = 200

    /**
     * Multiplier on the width of a contact map marker.
     *
     * This defines the max distance between markers during clustering (to add
     * or remove items to/from clusters).
     *
     * This value means that we allow 50% of the map marker width overlap
     * between two marker.
     */
    internal const val CLUSTERING_DISTANCE_FACTOR = 0.5f
  }

  val dispatcher = Dispatcher<Listener>()
  private var map: GoogleMap? = null
  private lateinit var analyzer: TelemetryAnalyzer

  private var contactsReclusteringNeeded = false
  private var reclusteringRepeater: Repeater? = null

  private lateinit var contactClusterManager: ClusterManager<TelemetryClientClusterItem>
  // Keyed by generateContactClusterItemId; holds exactly the items added to contactClusterManager.
  private val contactClusterItems =
    HashMap<String, TelemetryClientClusterItem>()
  private lateinit var contactClusterRenderer: TelemetryClientClusterRenderer
  private lateinit var contactClusterAlgorithm: EnhancedClusteringAlgorithm<TelemetryClientClusterItem>
  private var selectedContactClusterItemId: String? = null
  private var selectedContactCluster: Cluster<TelemetryClientClusterItem>? = null
  private var followingSelected: Boolean = false

  /**
   * Sets the state of following the selected contact.
   *
   * @param value Whether the map should be following the selected contact.
   */
  private fun setFollowingSelected(value: Boolean) {
    // The flag is set before dispatching, so listeners observe the new state.
    followingSelected = value
    if (value) dispatcher.dispatch { l -> l.onFollow() }
    else dispatcher.dispatch { l -> l.onUnfollow() }
  }

  /**
   * Generates a `String` ID for the passed
   * contact to be used as a map cluster item ID.
   *
   * The generated item ID has the format: `CLIENT-TYPE_CLIENT-ID`.
   *
   * @param contact [ITelemetryClient] for which to generate ID.
   */
  private fun generateContactClusterItemId(contact: ITelemetryClient) = "${contact.asClient().clientType}_${contact.clientId}"

  /**
   * Initializes the manager with the Google Map.
   */
  fun init(map: GoogleMap) {
    this.map = map

    map.setOnMapClickListener(this::onMapClick)

    try {
      // Throws if using location is not allowed.
      map.isMyLocationEnabled = true
      // Hide the map button that finds the current location.
      map.uiSettings.isMyLocationButtonEnabled = false
    } catch (_: SecurityException) {
      // Location permission is missing; the map works without it.
    }

    // If we have camera position stored in repo, restore it.
    // If not, just use the coordinates from the last location update.
    repo.getLastMapCameraPosition { lastMapCameraPosition: CameraPosition? ->
      if (lastMapCameraPosition != null) {
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
          lastMapCameraPosition))
      } else {
        locManager.requestLastLocation { lastLocation ->
          if (lastLocation != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(
              CameraPosition.Builder()
                .target(LatLng(lastLocation.latitude, lastLocation.longitude))
                .zoom(ZOOM_DEFAULT)
                .build()))
          }
        }
      }
    }

    repo.getMapType { type ->
      map.mapType = type
      contactClusterRenderer.setMapType(type)
    }

    val contactClusterManager = ClusterManager<TelemetryClientClusterItem>(context, map)

    // The ClusterManager recomputes clusters on camera idle and routes marker clicks to the item
    // and cluster click listeners set below.
    map.setOnCameraIdleListener(contactClusterManager)
    map.setOnMarkerClickListener(contactClusterManager)
    // Only user gestures stop following; animateCam calls made while following do not end it.
    map.setOnCameraMoveStartedListener { reason ->
      if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE &&
        selectedContactClusterItemId != null)
        if (followingSelected) setFollowingSelected(false)
    }
    contactClusterAlgorithm = EnhancedClusteringAlgorithm()
    contactClusterManager.setAlgorithm(contactClusterAlgorithm)
    // getDimension returns pixels, and toInt truncates: a 45 px marker width gives 45 * 0.5 =
    // 22.5, so items closer than 22 px are clustered together.
    contactClusterManager.algorithm.setMaxDistanceBetweenClusteredItems(
      (context.resources.getDimension(
        R.dimen.map_marker3_width) * CLUSTERING_DISTANCE_FACTOR
        ).toInt())

    contactClusterRenderer = TelemetryClientClusterRenderer(context, map,
      contactClusterManager,
      contactClusterAlgorithm,
      ANIMATION_DURATION)
    contactClusterRenderer.setAnimation(false)
    contactClusterManager.setAnimation(false)
    contactClusterManager.renderer = contactClusterRenderer

    contactClusterManager.setOnClusterItemClickListener { item ->
      onContactItemClick(item)
    }
    contactClusterManager.setOnClusterClickListener { cluster ->
      onContactClusterClick(cluster)
    }

    // The repeater lambda reads this field, not the local, so it must be assigned before the
    // repeater is created.
    this.contactClusterManager = contactClusterManager

    val mainLooper = Looper.getMainLooper()
    // Updates only set contactsReclusteringNeeded, so many updates between ticks cost at most one
    // cluster() call on the main looper.
    reclusteringRepeater = Repeater(mainLooper, 2000,
      true, false) {
      if (contactsReclusteringNeeded) {
        this.contactClusterManager.cluster()
        contactsReclusteringNeeded = false
      }
    }

    analyzer = TelemetryAnalyzer(config, repo, context.resources)
  }

  // The camera position is saved before the map is cleared and released. Requires init to have
  // run, since contactClusterManager is lateinit.
  fun purge() {
    map?.let {
      it.cameraPosition?.let { position ->
        repo.setLastMapCameraPosition(position)
      }
    }
    reclusteringRepeater?.purge()
    contactClusterManager.clearItems()
    contactClusterItems.clear()
    map?.clear()
    map = null
  }

  val mapType: Int?
    get() = map?.mapType

  fun setMapType(type: Int) {
    map?.mapType = type
    contactClusterRenderer.setMapType(type)
    // Reclusters at once instead of waiting for the repeater, so markers match the new map type.
    reclusterContactsNow()
  }

  /**
   * Centers the current location on map.
   */
  fun centerCurrentLocation() {
    if (selectedContactClusterItemId != null && followingSelected) {
      setFollowingSelected(false)
    }
    locManager.requestLastLocation { lastLocation ->
      if (lastLocation == null) return@requestLastLocation
      animateCam(lastLocation.toLatLng())
    }
  }

  /**
   * Updates given contact on map.
   *
   * An ID is generated for the contact and searched cluster items; if a cluster
   * item could be found for generated ID, that item's location is updated;
   * otherwise, a new cluster item is created for the contact.
   *
   * A centering on the map is initialized if the given contact is selected.
   *
   * If the given contact should not be on the map anymore, it is removed.
   */
  fun updateContact(client: ITelemetryClient) {
    // Before init or after purge there is no map, and updates are dropped.
    if (map == null) return

    val telemetry = client.telemetry
    val contactId = generateContactClusterItemId(client)

    val isSelected = contactId == selectedContactClusterItemId
    val freshness = analyzer.getFreshness(telemetry)
    // A selected contact stays visible whatever its freshness. Otherwise it needs a telemetry with
    // non-empty coordinates and a freshness other than stale or none.
    val toBeVisible = telemetry != null
      // Don't show the contact if it has empty or invalid coordinates.
      && !telemetry.locCoordsEmpty()
      // Hide an old telemetry only if it's not the currently
      // selected contact.
      && ((freshness != TelemetryAnalyzer.FRESHNESS_STALE && freshness != TelemetryAnalyzer.FRESHNESS_NONE) || isSelected)

    val currentClusterItem = contactClusterItems[contactId]

    // Center the map on the contact's coordinates change if the contact is selected.
    if (isSelected && followingSelected && telemetry != null) {
      animateCam(telemetry)
    }

    // TOBE VISIBLE, NOT IN THE MAP -> ADD
    if (currentClusterItem == null && toBeVisible) {
      val clusterItem = TelemetryClientClusterItem(client)
      contactClusterItems[contactId] = clusterItem
      contactClusterManager.addItem(clusterItem)
      contactsReclusteringNeeded = true
      return
    }
    // NOT TOBE VISIBLE, NOT IN THE MAP -> NO-OP
    if (currentClusterItem == null) return
    // NOT TOBE VISIBLE, IN THE MAP -> REMOVE
    if (!toBeVisible) {
      contactClusterManager.removeItem(currentClusterItem)
      contactClusterItems.remove(contactId)
      contactsReclusteringNeeded = true
      return
    }
    // TOBE VISIBLE, IN THE MAP -> UPDATE
    contactClusterRenderer.updateItemPosition(currentClusterItem)
    contactsReclusteringNeeded = true
  }

  fun updateContacts(contacts: List<ITelemetryClient>, removeAbsent: Boolean) {
    contacts.forEach {
      updateContact(it)
    }

    if (removeAbsent) {
      // IDs of the passed contacts are kept and every other item is removed. An empty list removes
      // all items.
      val purgeList = contacts.map {
        contact -> generateContactClusterItemId(contact) }
      val diff = contactClusterItems.keys.filter {
        id -> id !in purgeList }
      diff.forEach {
        id ->
        contactClusterManager.removeItem(contactClusterItems[id])
        contactClusterItems.remove(id)
        contactsReclusteringNeeded = true
      }
    }
  }

  fun refreshContacts() = reclusterContactsNow()

  /**
   * Select a contact in map.
   *
   * Marks the contact on the map with [this.selectedContactClusterItemId].
   *
   * The selected contact is also excluded from cluster; that means that it
   * doesn't get included in a cluster even if it's a neighbour to other
   * contact cluster items, until the contact gets deselected
   * (see [this.deselectCurrentContactOrCluster]).
   *
   * @param client The contact denoting an item to select in map.
   * @param reclusteringNeeded If clusters of contact on map need to be
   * recalculated.
   */
  fun selectContact(client: ITelemetryClient,
                    reclusteringNeeded: Boolean = true) {
    val contactId = generateContactClusterItemId(client)

    // Mark the previously selected contact to be re-rendered.
    val prevContactId = selectedContactClusterItemId
    // Unselect any previously selected cluster.
    selectedContactClusterItemId = contactId
    selectedContactCluster = null
    // Enable following the selected contact.
    setFollowingSelected(true)

    // With nothing selected before, prevContactId is null and the lookup finds no item.
    contactClusterItems[prevContactId]?.let {
      updateContact(it.client)
    }
    // Re-render this to display it selected.
    updateContact(client)

    // The item is absent when the contact has no usable telemetry. The renderer style and the
    // exclusions are then reset instead.
    val clusterItem = contactClusterItems[contactId]
    // Update the style of the selected item.
    if (clusterItem != null) contactClusterRenderer.select(clusterItem)
    else contactClusterRenderer.deselect()

    // Exclude the selected marker from clustering so that it doesn't get
    // clustered by any other nearby contact.
    if (clusterItem != null)
      contactClusterAlgorithm.excludeFromClustering(clusterItem)
    else
      contactClusterAlgorithm.clearExcludedFromClustering()

    if (reclusteringNeeded) reclusterContactsNow()
  }

  /**
   * Deselects the currently selected contact item or cluster.
   *
   * Resets the style of the cluster item marker to the one that
   * [this.contactClusterRenderer] is configured on creation to use.
   *
   * @param reclusteringNeeded Whether contact items need to be re-clustered.
   */
  fun deselectCurrentContactOrCluster(reclusteringNeeded: Boolean = true) {
    // With nothing selected there is nothing to reset and no event is sent.
    if (selectedContactClusterItemId == null
      && selectedContactCluster == null) return

    // Look the item up before the selected ID is cleared below.
    val clusterItem = contactClusterItems[selectedContactClusterItemId]
    val contact = clusterItem?.client

    selectedContactClusterItemId = null
    selectedContactCluster = null

    // Re-run visibility now that the contact is no longer selected, so a stale contact shown only
    // because it was selected gets removed.
    if (contact != null) {
      updateContact(contact)
    }

    contactClusterRenderer.deselect()

    // Allow all markers to be clustered.
    contactClusterAlgorithm.clearExcludedFromClustering()
    if (reclusteringNeeded) reclusterContactsNow()
    dispatcher.dispatch { l -> l.onUnfollow() }
  }

  fun followSelected() {
    setFollowingSelected(true)
    // Nothing is animated when the selected contact has no item on the map.
    contactClusterItems[selectedContactClusterItemId]?.position?.let {
      animateCam(it)
    }
  }

  /**
   * Animates [GoogleMap] to center on the passed `targetLocation`.
   *
   * @param targetLocation the target map location
   * @param callback the function to execute when the camera animation is
   * finished or cancelled.
   */
  private fun animateCam(targetLocation: LatLng,
                         callback: (() -> Unit)? = null) {
    map?.let { map ->
      val cameraPositionBuilder = CameraPosition.Builder()
        .target(targetLocation)
      val cameraPosition = cameraPositionBuilder
        .zoom(map.cameraPosition.zoom)
        .build()
      val cameraUpdate = CameraUpdateFactory
        .newCameraPosition(cameraPosition)
      // The callback runs on both finish and cancel, so a gesture that interrupts the animation
      // still triggers it.
      map.animateCamera(cameraUpdate, ANIMATION_DURATION, object :
        GoogleMap.CancelableCallback {
        override fun onFinish() {
          callback?.invoke()
        }

        override fun onCancel() {
          callback?.invoke()
        }
      })
    }
  }

  private fun animateCam(telemetry: Telemetry) {
    // This check guards the non-null assertions below.
    if (telemetry.locCoordsEmpty()) return

    animateCam(LatLng(telemetry.latitude!!, telemetry.longitude!!))
  }

  /**
   * Moves (without animation) [GoogleMap] to center on the passed
   * `targetLocation`.
   *
   * @param targetLocation the target map location
   */
  private fun moveCam(targetLocation: LatLng) {
    map?.let { map ->
      val cameraPositionBuilder = CameraPosition.Builder()
        .target(targetLocation)
      val cameraPosition = cameraPositionBuilder
        .zoom(map.cameraPosition.zoom)
        .build()
      val cameraUpdate = CameraUpdateFactory
        .newCameraPosition(cameraPosition)
      map.moveCamera(cameraUpdate)
    }
  }

  /**
   * Invoked when a contact cluster item is clicked.
   */
  private fun onContactItemClick(item: TelemetryClientClusterItem): Boolean {
    val contact = item.client
    val contactId = generateContactClusterItemId(contact)
    // Clicking the already selected item toggles it off. Returning true marks the click as
    // handled.
    if (this.selectedContactClusterItemId != contactId) {
      selectContact(contact)
      dispatcher.dispatch { l -> l.onContactSelect(contact) }
    } else {
      deselectCurrentContactOrCluster()
      dispatcher.dispatch { l -> l.onContactOrClusterDeselect() }
    }
    return true
  }

  /**
   * Invoked when a contact cluster is clicked.
   */
  private fun onContactClusterClick(cluster: Cluster<TelemetryClientClusterItem>): Boolean {
    // Get list of user objects for the given cluster.
    val contacts = cluster.items.map { it.client }
    // Listeners learn of the cluster only after the camera reaches its centre.
    deselectCurrentContactOrCluster()
    // Kept, so that a later map click deselects it.
    selectedContactCluster = cluster
    animateCam(cluster.position, callback = {
      dispatcher.dispatch { l -> l.onContactClusterSelect(contacts) }
    })
    return true
  }

  private fun onMapClick(latLng: LatLng) {
    // With nothing selected, a map click sends no deselect event.
    if (selectedContactClusterItemId == null
      && selectedContactCluster == null) return
    deselectCurrentContactOrCluster()
    dispatcher.dispatch { l -> l.onContactOrClusterDeselect() }
  }

  private fun reclusterContactsNow() {
    // Clustering now clears the flag, so the next repeater tick does not repeat the work.
    contactClusterManager.cluster()
    contactsReclusteringNeeded = false
  }
}
