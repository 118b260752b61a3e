/*
 * A compound view that inflates the telemetry layout and shows one telemetry snapshot: update
 * state, location, accuracy, speed and battery. init must run once with a config and repo to
 * create the analyzer that turns raw telemetry into text and freshness levels. Until then every
 * fill step and the background change return early, though setData still switches between the
 * empty label and the data container. setData first recolours the background, then either shows
 * the empty label or fills each section in turn. Tapping the location text copies it to the
 * clipboard and confirms this with a snackbar.
 */
package net.torbevan.apps.locatenow.screens.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import net.torbevan.apps.locatenow.R
import net.torbevan.apps.locatenow.TelemetryAnalyzer
import net.torbevan.apps.locatenow.data.AppRepo
import net.torbevan.apps.locatenow.entities.Telemetry
import net.torbevan.apps.locatenow.managers.AppConfigManager
import net.torbevan.apps.locatenow.utils.AppViewUtils
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.ViewUtils
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisible
import net.torbevan.utils.makeVisibleOrGone
import net.torbevan.utils.setTint

class TelemetryPanel : ConstraintLayout {

    /**
     * When true, adjustBackground leaves the background as it is, so freshness never changes the
     * panel colour.
     */
    var hasConstantBg: Boolean = false

    /**
     * Set by init and never cleared, so a second init call keeps the first analyzer.
     */
    var ready = false
        private set

    /**
     * Null until init; adjustBackground and each show method check it before using the non-null
     * assertion on it.
     */
    private var analyzer: TelemetryAnalyzer? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.cmp_telemetry, this)
        // The 50 dp minimum height is converted to pixels for the screen density; all three
        // constructors repeat these same three steps.
        minHeight = ResourceUtils.dpToPx(resources, 50f).toInt()
        initClickListeners()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.cmp_telemetry, this)
        minHeight = ResourceUtils.dpToPx(resources, 50f).toInt()
        initClickListeners()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        LayoutInflater.from(context).inflate(R.layout.cmp_telemetry, this)
        minHeight = ResourceUtils.dpToPx(resources, 50f).toInt()
        initClickListeners()
    }

    private fun initClickListeners() {
        // Only the location value is copyable, and the click copies whatever text the view holds
        // at that moment.
        findViewById<TextView>(R.id.locLocation).setOnClickListener {
            copy(R.string.telemetry_title_location, it as TextView)
        }
    }

    fun init(config: AppConfigManager, repo: AppRepo) {
        // Repeat calls return here, so the first config and repo stay in use.
        if (ready) return
        analyzer = TelemetryAnalyzer(config, repo, context.resources)
        ready = true
    }

    private fun getString(@StringRes resId: Int, vararg formatArgs: Any): String {
        return context.resources.getString(resId, *formatArgs)
    }

    private fun copy(@StringRes valueNameResId: Int, valueTextView: TextView) {
        val cm: ClipboardManager =
            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds the displayed text as plain text, so the copied value matches what the
        // user sees.
        val clip = ClipData.newPlainText("", valueTextView.text)
        cm.setPrimaryClip(clip)
        val valueName = getString(valueNameResId)
        // The copied value's display name is passed as the format argument of the confirmation
        // string.
        val message: String = getString(R.string.copied_value, valueName)
        AppViewUtils.showSnackbar(this, message, ViewUtils.DURATION_MSG_SHORT)
    }

    fun setData(telemetry: Telemetry?) {
        // This runs before the null check, so a null telemetry still gets a background from
        // getFreshness(null).
        adjustBackground(telemetry)

        // For null, only visibility changes; the hidden fields keep the text from the previous
        // call.
        if (telemetry == null) {
            findViewById<ConstraintLayout>(R.id.telemetryDataContainer).makeGone()
            findViewById<TextView>(R.id.emptyLabel).makeVisible()
            return
        }

        findViewById<TextView>(R.id.emptyLabel).makeGone()
        findViewById<ConstraintLayout>(R.id.telemetryDataContainer).makeVisible()

        showUpdateState(telemetry)
        showLocation(telemetry)
        showMovement(telemetry)
        showBattery(telemetry)
    }

    private fun adjustBackground(telemetry: Telemetry?) {
        // Returning here also keeps any colour the panel already had, such as the stale colour set
        // on an earlier call.
        if (analyzer == null || hasConstantBg) return

        val freshness: Int = analyzer!!.getFreshness(telemetry)
        val bgColorResId: Int
        // No or stale freshness gets the stale background
        when (freshness) {
            TelemetryAnalyzer.FRESHNESS_NONE, TelemetryAnalyzer.FRESHNESS_STALE -> bgColorResId =
                R.color.colorTelemetryBgStale

            else -> bgColorResId = R.color.colorTelemetryBgNonStale
        }
        setBackgroundColor(ContextCompat.getColor(context, bgColorResId))
    }

    private fun showUpdateState(telemetry: Telemetry) {
        if (analyzer == null) return

        // Only live freshness counts as up to date. It gets the accent tint at full alpha; any other
        // value gets white at the dimmed alpha.
        val isUpToDate: Boolean = analyzer!!.getFreshness(telemetry) == TelemetryAnalyzer.FRESHNESS_LIVE
        if (isUpToDate) {
            findViewById<ImageView>(R.id.updateStateIcon).setTint(R.color.colorPrimaryLight)
            findViewById<ImageView>(R.id.updateStateIcon).alpha = 1f
        } else {
            findViewById<ImageView>(R.id.updateStateIcon).setTint(android.R.color.white)
            // The dimmed alpha is read as a float from a dimen resource rather than fixed in code.
            findViewById<ImageView>(R.id.updateStateIcon).alpha = ResourceUtils.getFloatRes(context, R.dimen.telemetrypanel_icon_alpha)
        }

        val digest = analyzer!!.getReadableUpdateState(context, telemetry)
        findViewById<TextView>(R.id.updateState).text = digest.updateState
        // The date shows only for telemetry that is not live and falls within seven days. Live
        // telemetry never shows it, and older telemetry hides it too.
        if (!isUpToDate && digest.withinSevenDays) {
            findViewById<TextView>(R.id.updateStateDate).text = digest.updateDate
            findViewById<TextView>(R.id.updateStateDate).makeVisible()
        } else {
            findViewById<TextView>(R.id.updateStateDate).makeGone()
        }
    }

    private fun showLocation(telemetry: Telemetry) {
        if (analyzer == null) return
        findViewById<TextView>(R.id.locLocation).text = analyzer!!.getReadableLocation(telemetry)
        findViewById<TextView>(R.id.locAccuracy).text = analyzer!!.getReadableLocAccuracy(telemetry)
    }

    private fun showMovement(telemetry: Telemetry) {
        if (analyzer == null) return
        findViewById<TextView>(R.id.movementValue).text = analyzer!!.getReadableSpeed(telemetry)
    }

    private fun showBattery(telemetry: Telemetry) {
        if (analyzer == null) return
        findViewById<TextView>(R.id.battLevel).text = analyzer!!.getReadableBattLevel(telemetry)
        // A null charging flag counts as not charging, so the label is hidden unless the flag is
        // explicitly true.
        findViewById<TextView>(R.id.battChargeState).makeVisibleOrGone(telemetry.batteryCharging ?: false)
        findViewById<TextView>(R.id.battChargeState).text = getString(R.string.telemetry_battery_charging)
    }
}
