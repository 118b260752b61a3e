package net.torbevan.apps.locatenow

import org.junit.Assert.assertEquals
import org.junit.Test

class AccountTest : AppTest() {

    @Test
    fun loginReachesMap() {
        startLoggedIn()
        assertEquals("alice", app.repo.user?.username)
    }
}
