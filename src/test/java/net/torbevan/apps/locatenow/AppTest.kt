package net.torbevan.apps.locatenow

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import com.google.firebase.provider.FirebaseInitProvider
import com.squareup.picasso.PicassoProvider
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.screens.LoginFragment
import net.torbevan.apps.locatenow.screens.MapFragment
import net.torbevan.apps.locatenow.screens.base.BaseAppFragment
import net.torbevan.apps.locatenow.services.LiveService
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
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

    init {
        if (System.getenv("LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        // Android starts the manifest's content providers with the app; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    }

    fun start(): ActivityController<ContainerActivity> =
            Robolectric.buildActivity(ContainerActivity::class.java).setup().also { activity = it.get(); controller = it }

    /** The controller of the activity [start] started last. */
    var controller: ActivityController<ContainerActivity>? = null

    /**
     * Android killing the process and starting it again: the activity goes, and a new [App] is
     * made on the same files; the activities and services started next get it.
     */
    fun restart() {
        controller?.run { if (!get().isDestroyed) pause().stop().destroy() }
        activity = null
        startedLiveService = null
        val files = app.baseContext
        RuntimeEnvironment.application = App().also {
            ReflectionHelpers.callInstanceMethod<Any>(it, "attach", ClassParameter.from(Context::class.java, files))
        }
        app.onCreate()
    }

    /** Starts the app, with location granted, and waits for its login screen. */
    fun loginScreen(): ContainerActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return start().get().also { a -> waitUntil { a.screen() is LoginFragment } }
    }

    /** Starts the app, with location granted, and logs in on its login screen. */
    fun startLoggedIn(username: String = "alice", pw: String = "alicepw1"): ContainerActivity {
        val activity = loginScreen()
        activity.findViewById<EditText>(R.id.usernameInput).setText(username)
        activity.findViewById<EditText>(R.id.pwInput).setText(pw)
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.screen() is MapFragment }
        return activity
    }

    /**
     * The [LiveService] Android would run: the one the app bound (Robolectric binds real services,
     * see the pom), else the one that a start created. Starts reach it in [waitUntil].
     */
    fun liveService(): LiveService? =
            (activity?.takeUnless { it.isDestroyed }?.screen() as? BaseAppFragment)?.liveService ?: startedLiveService

    private var activity: ContainerActivity? = null
    private var startedLiveService: LiveService? = null

    /** Runs the main looper (its clock too) until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            generateSequence { shadowOf(app).nextStartedService }
                    // Robolectric lists bound intents here too: LiveService's (getBindingIntent) have no
                    // mode or the foreground one, which no start asks for.
                    .filter { it.component?.className == LiveService::class.java.name
                            && it.extras?.containsKey("mode") == true && it.getIntExtra("mode", -1) != 25 }
                    .forEach { intent ->
                        (liveService() ?: Robolectric.buildService(LiveService::class.java, intent).create().get()
                                .also { startedLiveService = it }).onStartCommand(intent, 0, 1)
                    }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Runs [block] while the stub server holds every API request back. */
    fun <T> serverHeld(block: () -> T): T =
            synchronized(StubServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(server)) { block() }

    fun ContainerActivity.screen(): Fragment? =
            (supportFragmentManager.fragments.firstOrNull() as? NavHostFragment)
                    ?.childFragmentManager?.primaryNavigationFragment

    fun ContainerActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    companion object {
        val root = File(System.getProperty("locnow.root", "."))
        val port = BuildConfig.CONFIG_URL.substringAfterLast(':').trim('/').toInt()
        /** The served locnow.json, its url_api on this port. */
        val config: File = File.createTempFile("locnow", ".json").apply {
            writeText(File(root, "stubs/server/data/locnow.json").readText().replace(":8089/", ":$port/"))
        }
        val server = StubServer(port, config, File(root, "stubs/server/data/data.json")).apply {
            try { start() } catch (e: BindException) { }
        }

        /** Runs before the app of the first test is created, so its config request finds the server. */
        @BeforeClass @JvmStatic fun startServer() { server }
    }
}
