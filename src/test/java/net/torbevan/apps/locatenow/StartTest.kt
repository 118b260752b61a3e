package net.torbevan.apps.locatenow

import net.torbevan.apps.locatenow.screens.LoginFragment
import net.torbevan.apps.locatenow.screens.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun startShowsSplashWithVersionThenLogin() {
        val activity = start().get()
        assertTrue(activity.screen() is SplashFragment)
        assertEquals("Version 0.2.2 (public alpha)", activity.text(R.id.version))
        waitUntil { activity.screen() is LoginFragment }
    }
}
