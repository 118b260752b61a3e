/*
 * Runs the account flows of the app against the stub server through its real screens: login,
 * account creation with a captcha, logout, an expired session, clock sync, and the mapping of API
 * failures to error codes. Each test fills and clicks views by id and advances the main looper
 * with waitUntil until the expected screen or text appears. Where a test stops the server, a
 * finally block restarts it so the next test finds it running.
 */
package net.torbevan.apps.locatenow

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import net.torbevan.api.ApiManager
import net.torbevan.apps.locatenow.screens.AccountCreateFragment
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.screens.LoginFragment
import net.torbevan.apps.locatenow.screens.MapFragment
import net.torbevan.screens.components.CaptchaImage
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs

class AccountTest : AppTest() {

    @Test
    fun loginWithWrongThenRightCredentials() {
        val activity = loginScreen()
        // A wrong password must show the error and leave the login screen in place.
        fill(activity, R.id.usernameInput to "alice", R.id.pwInput to "wrongpw1")
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.showsText("Wrong username or password") }
        assertTrue(activity.screen() is LoginFragment)
        // The second attempt logs in with the email address, and the repo still reports the
        // username "alice".
        fill(activity, R.id.usernameInput to "alice@example.com", R.id.pwInput to "alicepw1")
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.screen() is MapFragment }
        assertEquals("alice", app.repo.user?.username)
    }

    @Test
    fun accountCreationWithCaptcha() {
        val activity = loginScreen()
        // With the server out of reach the captcha fails: its spinner goes, and a tap asks again.
        server.stop()
        // The form is opened while the server is stopped, so the first captcha load fails.
        val captcha = try {
            activity.findViewById<View>(R.id.accountCreateButton).performClick()
            waitUntil { activity.screen() is AccountCreateFragment }
            activity.findViewById<CaptchaImage>(R.id.captchaImage).also { waitUntil { !it.getChildAt(1).isShown } }
        } finally {
            server.start()
        }
        // Now that the server is back, tapping the image asks for a new captcha.
        captcha.getChildAt(0).performClick()
        waitUntil { captcha.captchaId != null && (captcha.getChildAt(0) as ImageView).drawable != null }
        val firstId = captcha.captchaId!!
        fill(activity, R.id.usernameInput to "uma", R.id.displayInput to "Uma Usher", R.id.emailInput to "uma@example.com",
                R.id.pwInput to "umapw123", R.id.captchaInput to "wrong")
        activity.findViewById<View>(R.id.submitButton).performClick()
        // A wrong answer must bring a new captcha id and clear the answer field.
        waitUntil { activity.showsText("The characters do not match the picture") && captcha.captchaId != null }
        assertTrue(captcha.captchaId != firstId && activity.text(R.id.captchaInput).isEmpty())

        // The stub server supplies the right answer for the current captcha, which leaves the
        // taken username as the only error.
        fill(activity, R.id.usernameInput to "alice", R.id.captchaInput to server.captchaText(captcha.captchaId!!)!!)
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.showsText("This username is already taken") }
        // Only the username changes here; the other fields keep what was typed before.
        fill(activity, R.id.usernameInput to "uma")
        activity.findViewById<View>(R.id.submitButton).performClick()
        waitUntil { activity.screen() is MapFragment }
        assertEquals("Uma Usher", app.repo.user?.displayName)
    }

    @Test
    fun logoutFromLeftDrawer() {
        val first = startLoggedIn()
        // The token is read before logout, since the repo no longer holds it afterwards.
        val token = app.repo.userToken
        waitUntil { first.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount > 1 }
        // Turned while a logout fails (no server): the progress shown again with the screen goes.
        server.stop()
        val activity = try {
            // The logout starts while the server is stopped, and the activity is recreated partway
            // through.
            first.findViewById<NavigationView>(R.id.leftNav).menu.performIdentifierAction(R.id.logOut, 0)
            controller!!.recreate().get().also { a ->
                waitUntil { (a.screen() as MapFragment).childFragmentManager.findFragmentByTag("progressDialog") == null }
            }
        } finally {
            server.start()
        }
        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
        activity.findViewById<NavigationView>(R.id.leftNav).menu.performIdentifierAction(R.id.logOut, 0)
        waitUntil { activity.screen() is LoginFragment }
        assertFalse(app.repo.isLoggedIn())
        // The old token, sent straight to the server, comes back with an "auth" error, the same
        // field as the rejection checked at the end of apiResultsMapToErrorCodes.
        assertTrue(post("user_auth_check", token).contains("\"auth\""))
        // Back leaves the app rather than returning to the map.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectedTokenOnMapStartOffersLogIn() {
        val first = startLoggedIn()
        waitUntil { first.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount > 1 }
        // The server-side logout ends the session without the app knowing.
        post("user_logout", app.repo.userToken)
        controller!!.pause().stop().destroy()
        val activity = start().get()
        // The new activity opens on the map screen and reports that the session has expired.
        waitUntil { activity.screen() is MapFragment && activity.showsText("Your session has expired") }
        assertFalse(app.repo.isLoggedIn())
        activity.window.decorView.texts().first { it.text == "Log in" }.performClick()
        waitUntil { activity.screen() is LoginFragment }
    }

    @Test
    fun timeSyncTakesTheServerClock() {
        // The stub server's clock runs one hour ahead, so syncedTime must be within 5 s of now
        // plus 3,600,000 ms.
        server.clockSkewSec = 3600
        try {
            loginScreen()
            waitUntil { abs(app.repo.syncedTime - System.currentTimeMillis() - 3600_000) < 5000 }
        } finally {
            server.clockSkewSec = 0
        }
    }

    @Test
    fun apiResultsMapToErrorCodes() {
        loginScreen()
        val results = mutableListOf<Pair<Int, String>>()
        var loggedOut = 0
        app.apiManager.authDispatcher.addListener(object : ApiManager.AuthListener {
            override fun onUserLoggedIn(user: net.torbevan.entities.User, token: String) {}
            override fun onUserLoggedOut() { loggedOut++ }
        })
        // Nothing listens on port 1, so this call fails with RESPONSE_ERROR_API and empty error
        // text.
        ApiManager("http://127.0.0.1:1/").userLogin("alice", "alicepw1", onFail = { c, e -> results += c to e })
        // An unknown user is rejected, and the error names the "username" field.
        app.apiManager.userLogin("nobody", "x", onFail = { c, e -> results += c to e })
        waitUntil { results.size == 2 }
        app.apiManager.userAuthCheck(onFail = { c, e -> results += c to e })
        waitUntil { results.size == 3 }
        // The first two results are compared as a set, since the two calls can finish in either
        // order.
        assertEquals(setOf(ApiManager.RESPONSE_ERROR_API to "", ApiManager.RESPONSE_ERROR_REJECTED to "username"),
                results.take(2).toSet())
        assertEquals(ApiManager.RESPONSE_ERROR_REJECTED to "auth", results[2])
        // Of the three calls, which all fail, only one produces a logout event.
        assertEquals(1, loggedOut)
    }

    private fun fill(activity: ContainerActivity, vararg fields: Pair<Int, String>) =
            fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    /** An API call made straight to the stub server, as another client of the account would. */
    private fun post(path: String, token: String): String =
            (URL("http://127.0.0.1:$port/$path").openConnection() as HttpURLConnection).run {
                // Turning on output makes HttpURLConnection send a POST request.
                doOutput = true
                outputStream.write("{\"token\": \"$token\"}".toByteArray())
                // The reply is read as UTF-8; for an error status, inputStream throws an
                // IOException.
                inputStream.readBytes().toString(Charsets.UTF_8)
            }
}
