package app.obsalin.android.platform

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import app.obsalin.android.MainActivity
import app.obsalin.android.R
import app.obsalin.android.ui.Strings

/**
 * The notification channels, and helpers to post notifications and set alarms.
 */
object Channels {
    /**
     * Channel ids persist on the device with the user's settings, so changing one creates a
     * separate channel.
     */
    const val GENERAL = "general"
    const val REMINDER = "reminder"
    const val REST = "rest"
    /**
     * This preferences file is shared by the reminder settings and the recorded "last_error".
     */
    const val PREFS = "notify"

    /** Creates the channels, named with the localized strings from [t]. */
    fun create(context: Context, t: Strings) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Importance applies only when a channel is first created. Recreating it later never
        // changes an existing channel's importance.
        listOf(
            NotificationChannel(GENERAL, t("notify.channel.general"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(REMINDER, t("notify.channel.reminder"), NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(REST, t("notify.channel.rest"), NotificationManager.IMPORTANCE_HIGH),
        ).forEach { nm.createNotificationChannel(it) }
    }

    /** True when the app's process is in the foreground. */
    fun visible(): Boolean {
        // getMyMemoryState fills in the object passed to it. Importance describes the whole
        // process, not any one activity.
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** POST_NOTIFICATIONS is a runtime permission from API 33 on. */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Opens the app; every notification carries this as its content intent. */
    fun open(context: Context, id: Int): PendingIntent = PendingIntent.getActivity(
        context,
        id,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * Fires [operation] at [at]: as an alarm clock, or, where exact alarms are
     * not allowed, as an inexact alarm that may also fire while idle.
     */
    fun wake(context: Context, at: Long, id: Int, operation: PendingIntent) {
        val am = context.getSystemService(AlarmManager::class.java)
        // From API 31 on, setAlarmClock throws SecurityException without exact-alarm access, so
        // the inexact alarm is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // The system may delay this alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        } else {
            // Tapping the alarm-clock indicator opens the app through the same intent that
            // notification [id] uses.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, open(context, id)), operation)
        }
    }

    /** Posts onto [channel]; silently does nothing without permission. */
    fun post(context: Context, channel: String, id: Int, title: String, body: String) {
        // Checked before building, so nothing is built when posting would be refused.
        if (!allowed(context)) return
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(open(context, id))
            .build()
        try {
            // A later failure overwrites the earlier "last_error".
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (e: SecurityException) {
            // Records the failure instead of crashing.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString("last_error", e.message) }
        }
    }
}
