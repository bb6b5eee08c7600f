/*
 * Checks the update flow end to end. A registered app sees an update published on the test server
 * and posts a notification. That notification's tap intent, launched as a new MainActivity, must
 * lead to a view intent for a package archive. The test then idles the main looper past 30 seconds
 * to confirm the process is not killed and the first activity's screen still has text.
 */
package com.solrafen.messenger

import android.app.NotificationManager
import android.content.Intent
import com.solrafen.messenger.update.AppUpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Its own class (so its own JVM): the installer hand-off leaves the main looper mid-work. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    companion object {
        /**
         * Reading StandIn.url before MessengerApp starts points the app at the test server.
         */
        @BeforeClass @JvmStatic fun server() { StandIn.url }
    }

    private val app = RuntimeEnvironment.getApplication() as MessengerApp

    @Test
    fun availableUpdateNotifiesAndOpeningItDownloadsToTheInstaller() = runBlocking<Unit> {
        appFacade().kickstart(StandIn.server.issueInvite())
        val ui = Ui(Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get())
        // Only the version name "0.031" is checked below, against the notification title extra.
        StandIn.server.publishUpdate("official", 31, "0.031", ByteArray(300_000) { it.toByte() })
        val nm = app.getSystemService(NotificationManager::class.java)
        // A missing title becomes an empty string, so notifications without one are skipped
        // instead of throwing.
        val notification = eventually("update notified") { shadowOf(nm).allNotifications.firstOrNull { "0.031" in (it.extras.getString("android.title") ?: "") } }
        // savedIntent is the Intent wrapped by the PendingIntent, so launching it replays a real
        // tap.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra(AppUpdateManager.EXTRA_OPEN_UPDATE, false))
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val installer = eventually("installer prompt") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Backing out of the installer leaves the app running.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertFalse(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(ui.texts().isNotEmpty())
    }
}
