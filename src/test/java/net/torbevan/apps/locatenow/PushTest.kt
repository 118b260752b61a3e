/*
 * Exercises push handling, the FCM token and the log upload against the stub server, with
 * Robolectric standing in for the device. Pushes the server recorded are wrapped back into
 * RemoteMessages and handed to a FirebaseService built by hand, just as Firebase would start it.
 * Each test drives the app through AppTest's start, restart and waitUntil, and checks the server's
 * record through pushes, fcmToken and logs. The helpers at the end wrap a push, read the posted
 * notification after letting the main looper run, locate the log file and log in through the API
 * manager.
 */
package net.torbevan.apps.locatenow

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Looper
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import net.torbevan.apps.locatenow.managers.LiveManager
import net.torbevan.apps.locatenow.screens.ContainerActivity
import net.torbevan.apps.locatenow.screens.LoginFragment
import net.torbevan.apps.locatenow.services.FirebaseService
import net.torbevan.apps.locatenow.services.LogUploaderJobService
import net.torbevan.data.PersisterKeys
import net.torbevan.entities.User
import net.torbevan.entities.base.Client
import net.torbevan.messaging.dfmp.Dfmp
import net.torbevan.messaging.dfmp.data.ContactRequestMsg
import net.torbevan.utils.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** Jobs 25-27: pushes, the FCM token and the log. */
class PushTest : AppTest() {

    /** Job 25: pushes made of what the app sent, delivered to the process they start. */
    @Test
    fun pushesAreHandledOnceTheAppIsReady() {
        startLoggedIn("dana", "danapw12")
        // Dana's live service asks eli, whom she tracks, for telemetry; her contact request goes to fay.
        waitUntil { server.pushes("eli").isNotEmpty() }
        // liveService() must already be running at this point, because the call goes through its
        // live manager; the !! fails the test otherwise.
        OperationsHelper.sendContactRequest(app.repo, app.apiManager, liveService()!!.liveManager, "fay")
        waitUntil { server.pushes("fay").isNotEmpty() }
        // The sending activity is torn down before the tracked user logs in, so the pushes later
        // reach a fresh start rather than the app that sent them.
        controller!!.pause().stop().destroy()
        logIn("eli", "elipw123")

        // logIn waits until the tracked user's login is stored, so the restarted app starts as
        // that user.
        restart()
        val firebase = Robolectric.buildService(FirebaseService::class.java).create().get()
        // The token is given before the messages; the wait below also checks that the server
        // received it.
        firebase.onNewToken("tok-eli")
        // Both newest pushes reach the tracked user: the tracking request switches the live
        // manager to tracked mode, while the contact request meant for the other user posts no
        // notification.
        firebase.onMessageReceived(message(server.pushes("eli").last()))
        firebase.onMessageReceived(message(server.pushes("fay").last()))
        waitUntil { liveService()?.liveManager?.mode == LiveManager.MODE_TRACKED && server.fcmToken("eli") == "tok-eli" }
        // The sender of the stored tracking request is checked against the value the push carried.
        assertEquals(Client(0, 30), app.repo.lastTrackingRequest!!.sender)
        assertNull(notification())

        logIn("fay", "faypw123")
        // The same contact request, delivered again once its addressee is logged in, now posts a
        // notification that names the requester.
        firebase.onMessageReceived(message(server.pushes("fay").last()))
        assertEquals("Dana Dale wants to add you as a contact",
                notification()!!.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
    }

    /** Job 26: no token without Google's servers; logout clears the one Firebase gave. */
    @Test
    fun fcmTokenFollowsFirebaseAndIsClearedOnLogout() {
        val activity = startLoggedIn("gus", "guspw123")
        val instanceId = FirebaseInstanceId.getInstance().instanceId
        // Without Google's servers the instance id task completes but does not succeed, so no
        // token reaches the server on its own.
        waitUntil { instanceId.isComplete }
        assertFalse(instanceId.isSuccessful)
        assertNull(server.fcmToken("gus"))

        // Only onNewToken supplies a token here.
        Robolectric.buildService(FirebaseService::class.java).create().get().onNewToken("tok-gus")
        waitUntil { server.fcmToken("gus") == "tok-gus" }
        // Logout is reached the way a user reaches it, through the drawer's left menu.
        activity.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START)
        activity.findViewById<NavigationView>(R.id.leftNav).menu.performIdentifierAction(R.id.logOut, 0)
        waitUntil { activity.screen() is LoginFragment && server.fcmToken("gus") == null }
    }

    /** Job 27: the log goes up when the app starts and whenever the scheduler runs its job. */
    @Test
    fun logIsUploadedAtStartAndByItsJob() {
        val map = startLoggedIn()
        // The contact list holding more than one item shows the first run has loaded before it is
        // torn down.
        waitUntil { map.findViewById<RecyclerView>(R.id.contactList).adapter!!.itemCount > 1 }
        controller!!.pause().stop().destroy()
        // nanoTime makes the text unique, so an upload from an earlier run cannot satisfy the
        // wait.
        val atStart = "at start ${System.nanoTime()}"
        logFile().writeText(atStart)
        start()
        waitUntil { StubServer.Note("alice", atStart) in server.logs }
        // Starting the app also leaves job 90 pending in the shadow scheduler; the !! fails the
        // test if no such job exists.
        val job = shadowOf(app.getSystemService(JobScheduler::class.java)).getPendingJob(90)!!
        assertEquals(LogUploaderJobService::class.java.name, job.service.className)

        val byJob = "by job ${System.nanoTime()}"
        logFile().writeText(byJob)
        restart()
        // The job is started with null parameters; the text written since the last start must
        // still reach the server.
        Robolectric.buildService(LogUploaderJobService::class.java).create().get().onStartJob(null)
        waitUntil { StubServer.Note("alice", byJob) in server.logs }
    }

    /** The log file: the newer half is kept past 1 MB; a missing one reads as empty. */
    @Test
    fun logFileIsKeptUnder1Mb() {
        // A log file that does not exist reads as an empty string.
        assertEquals("", Logger.getLog(app))
        Logger.maintainFile(app)
        // Maintaining a missing file does not create it.
        assertFalse(logFile().exists())

        logFile().writeText("a".repeat(1024 * 1024))
        Logger.maintainFile(app)
        // Exactly 1024 × 1024 = 1,048,576 bytes is at the limit and stays whole.
        assertEquals(1024 * 1024L, Logger.getLogSize(app))
        logFile().writeText("a".repeat(600_000) + "b".repeat(600_001))
        Logger.maintainFile(app)
        // 600,000 + 600,001 = 1,200,001 bytes is over the limit, so only the newer 600,001
        // characters remain, with "..." in front.
        assertEquals("..." + "b".repeat(600_001), Logger.getLog(app))
    }

    /** The contact request notification: only with no activity in the foreground; "Someone" without a name. */
    @Test
    fun contactRequestNotification() {
        startLoggedIn()
        val firebase = Robolectric.buildService(FirebaseService::class.java).create().get()
        // The request is addressed to the logged-in user and its last text field is empty, which
        // the notification shows as "Someone".
        val request = Dfmp(Client(0, 3)).encode(ContactRequestMsg(0, 9, "carol", "").apply { receiver = app.repo.user })!!
        // The push has the same shape as message() builds: the encoded bytes as Base64 under the
        // payload key.
        val push = RemoteMessage.Builder("fcm").addData(FirebaseService.FCM_KEY_PAYLOAD,
                Base64.encodeToString(request, Base64.DEFAULT)).build()
        firebase.onMessageReceived(push)
        assertNull(notification())
        // The app's own notification opens a new activity; the old one stops after it started.
        val old = controller!!
        start()
        old.pause().stop().destroy()
        firebase.onMessageReceived(push)
        // The new activity is now in the foreground, so again nothing is posted.
        assertNull(notification())

        // Stopping without destroying takes the activity out of the foreground, and only then is a
        // notification posted.
        controller!!.pause().stop()
        firebase.onMessageReceived(push)
        val notification = notification()!!
        assertEquals("Someone wants to add you as a contact",
                notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString())
        // Tapping the notification opens ContainerActivity.
        assertEquals(ContainerActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
    }

    /**
     * The server stores each push's msg already encoded, so it is passed on unchanged.
     */
    private fun message(push: StubServer.Push) =
            RemoteMessage.Builder("fcm").addData(FirebaseService.FCM_KEY_PAYLOAD, push.msg).build()

    private fun notification(): Notification? {
        // The main looper is idled for 100 ms of virtual time first, so that notifications posted
        // from queued work are visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8192)
    }

    private fun logFile() = File(app.cacheDir, "log_.txt")

    /** Logs in through the app's API manager, and waits until the login is stored. */
    private fun logIn(username: String, pw: String) {
        app.apiManager.userLogin(username, pw)
        // Waiting on both the stored user and its token ensures that a restart or the next push
        // sees the new login.
        waitUntil { loaded<User>(PersisterKeys.USER)?.username == username &&
                loaded<String>(PersisterKeys.USER_TOKEN) == app.repo.userToken }
    }
}
