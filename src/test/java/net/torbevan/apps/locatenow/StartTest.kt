/*
 * Tests start-up: the splash with its version leading to login, the merging of served config
 * values over the defaults, the once-only readiness of PendingsDispatcher, and two gates from the
 * served config that hold the splash behind a dialog. The gate classes rewrite AppTest.config
 * before any of their tests run and put it back afterwards; the shared served text makes that
 * order required. The extension functions at the end find dialogs, buttons and texts by walking
 * only the views that are shown.
 */
package net.torbevan.apps.locatenow

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.screens.LoginFragment
import net.torbevan.apps.locatenow.screens.SplashFragment
import net.torbevan.apps.locatenow.screens.dialogs.MaintenanceDialog
import net.torbevan.apps.locatenow.screens.dialogs.VersionUpdateDialog
import net.torbevan.bricks.PendingsDispatcher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 1, and the README's start command: prints what each screen shows. */
class StartTest : AppTest() {

    @Test
    fun startShowsSplashWithVersionThenLogin() {
        val activity = start().get()
        assertTrue(activity.screen() is SplashFragment)
        assertEquals("Version 0.2.2 (public alpha)", activity.text(R.id.version))
        // Each print gives the screen's class name and the texts it shows.
        println(shown(activity))
        waitUntil { activity.screen() is LoginFragment }
        println(shown(activity))
        // Served config values win over the defaults; keys it lacks keep them.
        assertEquals("tcp://127.0.0.1:1883", app.config.getValue("url_messaging"))
        // 250 is the default, kept because the served config lacks this key.
        assertEquals(250L, app.config.getValue("period_telemetry_ui"))
        app.config.setServiceParams(mapOf("maintenance" to null))
        // A null service parameter reads back as false.
        assertEquals(false, app.config.getServiceParam("maintenance"))
    }

    @Test
    fun readinessWaitsForEveryPendingAndFiresOnce() {
        val ready = PendingsDispatcher()
        // Two pendings must both finish before readiness fires.
        val (a, b) = ready.addPending() to ready.addPending()
        var fired = 0
        ready.addListener { fired++ }
        ready.finishPending(a)
        // Finishing a twice counts once, so nothing fires yet.
        ready.finishPending(a)
        assertEquals(0, fired)
        ready.finishPending(b)
        ready.finishPending(b)
        // Finishing b fires once; finishing it again does not fire a second time.
        assertEquals(1, fired)
        ready.addListener { fired += 10 }
        // A listener added after readiness runs at once: 1 + 10 = 11.
        assertEquals(11, fired)
    }

    /**
     * Uses the hint when a field's text is empty; blank entries are dropped and the rest joined
     * with " | ".
     */
    private fun shown(activity: ContainerActivity) = "${activity.screen()?.javaClass?.simpleName}: " + activity.window
            .decorView.texts().map { it.text.ifEmpty { it.hint ?: "" } }.filter { it.isNotBlank() }.joinToString(" | ")
}

/** Job 2: the served locnow.json sets maintenance before each test's app loads it. */
class MaintenanceStartTest : AppTest() {

    @Test
    fun maintenanceDialogHoldsTheSplashAndCancelFinishes() {
        val activity = start().get()
        heldOnSplashBy(activity, MaintenanceDialog.TAG)
        // Cancelling the maintenance dialog finishes the activity.
        activity.dialog(MaintenanceDialog.TAG)!!.cancel()
        waitUntil { activity.isFinishing }
    }

    companion object {
        @BeforeClass @JvmStatic fun serve() = serveService("maintenance", "true")
        @AfterClass @JvmStatic fun restore() = restoreService()
    }
}

/** Job 3: the served locnow.json asks for a version above the app's (10). */
class VersionGateStartTest : AppTest() {

    @Test
    fun ignoreLetsTheAppGoOn() {
        val activity = start().get()
        heldOnSplashBy(activity, VersionUpdateDialog.TAG)
        activity.dialogButton("Ignore").performClick()
        waitUntil { activity.screen() is LoginFragment }
        // The repo's versionIgnored flag records the choice.
        assertTrue(app.versionIgnored)
    }

    @Test
    fun updateWithoutPlayStoreShowsFailureThenGoesOn() {
        val activity = start().get()
        waitUntil { activity.dialog(VersionUpdateDialog.TAG) != null }
        activity.dialogButton("Update…").performClick()
        // Without the Play Store the update fails; the failure text and the login screen must both
        // appear.
        waitUntil { activity.showsText("The update failed") && activity.screen() is LoginFragment }
        // A dialog that is gone counts as not showing.
        assertFalse(activity.dialog(VersionUpdateDialog.TAG)?.isShowing ?: false)
    }

    companion object {
        @BeforeClass @JvmStatic fun serve() = serveService("version_code_min_android", "11")
        @AfterClass @JvmStatic fun restore() = restoreService()
    }
}

/** Once the gate's dialog shows and the repo is ready, the splash stays past its delay. */
private fun AppTest.heldOnSplashBy(activity: ContainerActivity, dialogTag: String) {
    waitUntil { activity.dialog(dialogTag) != null }
    var repoReady = false
    // As the dispatcher test shows, a listener added after readiness runs at once, so the wait
    // cannot hang.
    app.repo.readyDispatcher.addListener { repoReady = true }
    waitUntil { repoReady }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertTrue(activity.screen() is SplashFragment)
}

/**
 * Holds the config text from before the rewrite; restoreService needs serveService to have run
 * first.
 */
private var served: String? = null

private fun serveService(key: String, value: String) {
    served = AppTest.config.readText()
    // The regex replaces the value up to the next comma or line break, so "key": false, becomes
    // "key": true,. The value is written without quotes, and a missing key leaves the text
    // unchanged.
    AppTest.config.writeText(served!!.replace(Regex("\"$key\": [^,\\n]+"), "\"$key\": $value"))
}

private fun restoreService() = AppTest.config.writeText(served!!)

/**
 * Returns null when no fragment has the tag or it is not a DialogFragment.
 */
fun ContainerActivity.dialog(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog

/**
 * first throws if no shown text in any dialog equals the label.
 */
private fun ContainerActivity.dialogButton(label: String): View = supportFragmentManager.fragments
        .mapNotNull { (it as? DialogFragment)?.dialog?.window?.decorView }
        .flatMap { it.texts() }.first { it.text == label }

/** Whether a view of the activity's window (a snackbar's too) shows [text]. */
fun ContainerActivity.showsText(text: String) = window.decorView.texts().any { it.text.toString() == text }

/**
 * Walks depth first; a view that is not shown hides its whole subtree.
 */
fun View.texts(): List<TextView> = when {
    !isShown -> emptyList()
    this is TextView -> listOf(this)
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
