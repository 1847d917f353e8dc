package app.obsalin.core

/**
 * [Notifier] that does nothing: it supports no reminders, always reports the
 * application as in the foreground, and drops every notification.
 */
class NoNotifier : Notifier {
    override val supportsReminders = false
    override val isForeground = true
    /**
     * Never schedules anything, which matches supportsReminders being false.
     */
    override fun scheduleReminders(reminder: Reminder?, nextDayName: String?, skipToday: Boolean) {}

    override fun notify(title: String, body: String) {}
}
