package net.torbevan.apps.locatenow

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import net.torbevan.apps.locatenow.screens.ContainerActivity
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.File
import java.net.BindException
import java.time.Duration

/**
 * Base of the app's tests: the stub API/config server (started once, on the port of the build's
 * config URL) and the app started as the manifest declares it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun start(): ActivityController<ContainerActivity> =
            Robolectric.buildActivity(ContainerActivity::class.java).setup()

    /** Runs the main looper (its clock too) until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun ContainerActivity.screen(): Fragment? =
            (supportFragmentManager.fragments.firstOrNull() as? NavHostFragment)
                    ?.childFragmentManager?.primaryNavigationFragment

    fun ContainerActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    companion object {
        val root = File(System.getProperty("locnow.root", "."))
        val config: File = File.createTempFile("locnow", ".json").apply {
            writeText(File(root, "stubs/server/data/locnow.json").readText())
        }
        val server = StubServer(BuildConfig.CONFIG_URL.substringAfterLast(':').trim('/').toInt(),
                config, File(root, "stubs/server/data/data.json")).apply {
            try { start() } catch (e: BindException) { }
        }
    }
}
