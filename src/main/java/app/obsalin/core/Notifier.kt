package app.obsalin.core

/**
 * Whatever a reminder needs from the platform it runs on.
 */
interface Notifier {
    /** Whether this platform delivers device-level reminders at all. */
    val supportsReminders: Boolean

    /** Whether the application is up right now. */
    val isForeground: Boolean

    /** Schedules [reminder] ahead of the day named [nextDayName]. */
    fun scheduleReminders(reminder: Reminder?, nextDayName: String?, skipToday: Boolean)

    /** Posts a notification, right now. */
    fun notify(title: String, body: String)
}
