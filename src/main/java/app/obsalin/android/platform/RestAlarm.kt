/*
 * Arms and cancels the rest-timer alarm that fires RestReceiver.
 */
package app.obsalin.android.platform

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Schedules the rest-timer wake-up. */
object RestAlarm {
    /**
     * Request code 1 keeps this PendingIntent apart from the reminder's code 0, so cancelling one
     * never hits the other.
     */
    private fun intent(context: Context) = PendingIntent.getBroadcast(
        context, 1, Intent(context, RestReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /** Arm the alarm at [endsAt] and remember the UI language. */
    fun schedule(context: Context, endsAt: Long, lang: String) {
        // RestReceiver reads this language from the same prefs when the alarm fires.
        context.getSharedPreferences("notify", Context.MODE_PRIVATE)
            .edit().putString("lang", lang).apply()
        Channels.wake(context, endsAt, AndroidNotifier.ID_REST, intent(context))
    }

    fun cancel(context: Context) = context.getSystemService(AlarmManager::class.java).cancel(intent(context))
}
