/*
 * Checks the rules behind the map screen: TelemetryAnalyzer's freshness levels and wording against
 * the server-synced clock, DateTimeUtils day descriptions, UnitUtils per locale, marker images and
 * the clustering exclusion rule. Time-based tests run inside atNoon, so shifts of a day or a few
 * hours never cross midnight. analyzer waits for the app to be ready and for its synced time to
 * agree with the device clock within a minute before building the analyzer.
 */
package net.torbevan.apps.locatenow

import android.graphics.Bitmap
import android.text.format.DateUtils
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.managers.map.ClientMarkerImageProvider
import net.torbevan.apps.locatenow.managers.map.MarkerStates
import net.torbevan.managers.map.EnhancedClusteringAlgorithm
import net.torbevan.utils.DateTimeUtils
import net.torbevan.utils.UnitUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MapRulesTest : AppTest() {

    private val hour = 3600_000L
    private val day = 24 * hour

    /** The app ready, its clock synced with the server's. */
    private fun analyzer(): TelemetryAnalyzer {
        var ready = false
        app.readyDispatcher.addListener { ready = true }
        waitUntil { ready && Math.abs(app.repo.syncedTime - Date().time) < 60_000 }
        return TelemetryAnalyzer(app.config, app.repo, app.resources)
    }

    /** Runs [block] in a zone where it is now about noon, so day boundaries are hours away. */
    private fun atNoon(block: () -> Unit) {
        val saved = TimeZone.getDefault()
        // Offset that puts local time near noon, kept within -9..14 so the Etc zone exists. At
        // 03:xx UTC, 12 - 3 gives 9; at 20:xx UTC, 12 - 20 wraps to 16, which is above 14, so it
        // becomes -8.
        val hours = Math.floorMod(12 - Math.floorMod(Date().time, day) / hour, 24L).let { if (it > 14) it - 24 else it }
        // Etc zone names invert the sign, so "Etc/GMT-9" is UTC+9 and turns 03:xx UTC into 12:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(if (hours > 0) "Etc/GMT-$hours" else "Etc/GMT+${-hours}"))
        // Restores the previous default zone even when the block fails, since the default is
        // process-wide.
        try { block() } finally { TimeZone.setDefault(saved) }
    }

    /**
     * A null time yields telemetry with no timestamp, the case reported as freshness 0 and "n/a".
     */
    private fun at(time: Long?) = Telemetry().apply { this.time = time?.let { Date(it) } }

    /**
     * Freshness steps from 1 to 5 between 14 s and 16 s of age, rises to 16 past an hour, and is 0
     * without a time or telemetry. Wording goes from "Live" through relative minutes and same-day
     * clock times to yesterday, then a weekday, and finally a plain date at 10 days, where the
     * first field turns false.
     */
    @Test
    fun telemetryFreshnessAndWording() = atNoon {
        val analyzer = analyzer()
        val now = app.repo.syncedTime
        assertEquals(listOf(1, 1, 5, 5, 16, 0, 0),
                listOf(now, now - 14_000, now - 16_000, now - hour + 1000, now - hour - 1000).map { analyzer.getFreshness(at(it)) }
                        + analyzer.getFreshness(at(null)) + analyzer.getFreshness(null))

        fun state(ageMs: Long) = analyzer.getReadableUpdateState(app, at(now - ageMs))
        fun clock(ageMs: Long) = DateUtils.formatDateTime(app, now - ageMs, DateUtils.FORMAT_SHOW_TIME)
        fun date(ageMs: Long) = DateUtils.formatDateTime(app, now - ageMs, DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_YEAR)
        val weekday = Calendar.getInstance().apply { timeInMillis = now - 3 * day }
                .getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "Live", ""), state(0))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "Less than a minute ago", ""), state(30_000))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "5 min ago", ""), state(5 * 60_000 + 30_000))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "At ${clock(2 * hour)}", date(2 * hour)), state(2 * hour))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "Yesterday at ${clock(day)}", date(day)), state(day))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(true, "On $weekday at ${clock(3 * day)}", date(3 * day)), state(3 * day))
        assertEquals(TelemetryAnalyzer.ReadableUpdateState(false, "${date(10 * day)} at ${clock(10 * day)}", date(10 * day)), state(10 * day))
        assertEquals("n/a", analyzer.getReadableUpdateState(app, at(null)).updateState)

        // NaN latitude makes the location "n/a". Accuracy 10 gives an empty accuracy text while 0
        // gives "Approximate", and 10 m/s reads 22.4 mph (10 × 2.23694 = 22.37).
        val t = Telemetry().apply { latitude = Double.NaN; longitude = 2.0; accuracy = 10f; batteryLevel = 7 }
        assertEquals(listOf("n/a", "", "n/a", "7%"), listOf(analyzer.getReadableLocation(t),
                analyzer.getReadableLocAccuracy(t), analyzer.getReadableSpeed(t), analyzer.getReadableBattLevel(t)))
        t.apply { latitude = 1.5; accuracy = 0f; speed = 10f; batteryLevel = null }
        assertEquals(listOf(String.format("%1.7f %2.7f", 1.5, 2.0), "Approximate", "22.4 mph", "n/a"), listOf(analyzer.getReadableLocation(t),
                analyzer.getReadableLocAccuracy(t), analyzer.getReadableSpeed(t), analyzer.getReadableBattLevel(t)))
    }

    @Test
    fun dayDescriptionsAndUnits() = atNoon {
        val now = Date().time
        // Today gives 0, one day back gives 1, three and seven days back give 2, and eight days
        // back or one day ahead give 10.
        assertEquals(listOf(0, 1, 2, 2, 10, 10), listOf(0L, day, 3 * day, 7 * day, 8 * day, -day)
                .map { DateTimeUtils.getDayDescription(Date(now - it)) })
        assertTrue(DateTimeUtils.isToday(Date(now - hour)) && !DateTimeUtils.isToday(Date(now - day)))

        val locales = listOf(Locale.US, Locale.UK, Locale.CANADA, Locale.GERMANY, Locale("en"))
        // Only the US maps to 1, the UK and Canada to 2, and Germany and bare "en" to 0. Speed
        // unit is 1 for the US and UK and 0 otherwise.
        assertEquals(listOf(1, 2, 2, 0, 0), locales.map { UnitUtils.getUnitSystem(it) })
        assertEquals(listOf(1, 1, 0, 0, 0), locales.map { UnitUtils.getSpeedUnit(it) })
        assertEquals(36f, UnitUtils.speedMetersPerSecondToKPH(10f), 0.001f)
        assertEquals(22.3694f, UnitUtils.speedMetersPerSecondToMPH(10f), 0.001f)
    }

    @Test
    fun markerImagesShowPicturesOrCounter() {
        val provider = ClientMarkerImageProvider(app)
        // Robolectric records drawn resources in a bitmap's description, so counting
        // "userpic_default" counts the default pictures drawn into it.
        fun pics(b: Bitmap) = Regex("userpic_default").findAll(shadowOf(b).description).count()
        fun size(b: Bitmap) = b.width to b.height
        fun px(dimen: Int) = app.resources.getDimensionPixelSize(dimen)
        val marker = provider.getDefaultMarkerImage(MarkerStates.SELECTED)
        assertEquals(px(R.dimen.map_marker3_width) to px(R.dimen.map_marker3_height), size(marker))
        assertEquals(1, pics(marker))
        // Two to four contacts show their pictures; one or more than four show the counter.
        val clusters = listOf(1, 2, 4, 5, 120).map { provider.getDefaultClusterMarkerImage(it, MarkerStates.NORMAL) }
        // Sizes 1, 5 and 120 draw no picture, while 2 and 4 draw that many, and every cluster
        // image has the same dimensions.
        assertEquals(listOf(0, 2, 4, 0, 0), clusters.map { pics(it) })
        assertTrue(clusters.all { size(it) == px(R.dimen.map_cluster_width) to px(R.dimen.map_cluster_height) })
    }

    /**
     * The three items lie 0.0001° (about 11 m) apart, close enough to cluster at zoom 10. After
     * excluding a then b, only b stands alone and a clusters with c again.
     */
    @Test
    fun onlyTheLastExcludedItemStaysOutOfClusters() {
        val algorithm = EnhancedClusteringAlgorithm<ClusterItem>()
        val (a, b, c) = listOf(0.0, 0.0001, 0.0002).map { lat ->
            object : ClusterItem {
                override fun getPosition() = LatLng(lat, 0.0)
                override fun getTitle() = ""
                override fun getSnippet() = ""
            }
        }
        algorithm.addItems(listOf(a, b, c))
        algorithm.excludeFromClustering(a)
        algorithm.excludeFromClustering(b)
        assertEquals(setOf(setOf(b), setOf(a, c)), algorithm.getClusters(10f).map { it.items.toSet() }.toSet())
    }
}
