/*
 * Drives reminders and rest posts through Robolectric's alarm and notification shadows. A reminder
 * set via the core is fired by calling its receiver with the scheduled alarm's intent. The channel
 * names are checked before and after the language setting changes.
 */
package app.obsalin.android

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.obsalin.android.platform.ReminderReceiver
import app.obsalin.android.platform.RestReceiver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 14 and 18: reminders, channels and posts on Android's alarm and notification services. */
class NotificationsTest : AppTest() {
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    private fun titles() = shadowOf(notifications).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /**
     * Runs before each test, so both tests start with the notification permission granted.
     */
    @Before
    fun allow() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun aReminderSetThroughTheCoreFiresAsALocalizedNotification() {
        app.language = "zh"
        call("settings.setReminder", """{"reminder":{"weekdays":[1,2,3,4,5,6,7],"time":"07:30"}}""")
        val alarm = alarms(ReminderReceiver::class.java).single()
        // Calls the receiver with the alarm's own saved intent, as the alarm service would when it
        // fires.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        // The receiver re-arms the alarm for the next day.
        assertEquals(1, alarms(ReminderReceiver::class.java).size)
        // With the app in the background, the rest alarm posts too.
        app.notifier.foreground = false
        RestReceiver().onReceive(app, Intent())
        // The reminder is posted first, then the rest post. Both titles are in Chinese because the
        // language was set to zh before either was posted.
        assertEquals(listOf("该训练了", "休息结束"), titles())
    }

    @Test
    fun channelsFollowTheUiLanguage() {
        // Before setup or boot, the channel already exists with its English name.
        assertEquals("Training reminders", notifications.getNotificationChannel("reminder").name)
        skipSetup()
        boot()
        call("settings.set", """{"key":"language","value":"zh"}""")
        // The channel rename follows the setting asynchronously, so the test polls for up to ten
        // seconds.
        ui.waitUntil(10_000) { notifications.getNotificationChannel("reminder").name == "训练提醒" }
    }
}
