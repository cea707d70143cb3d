/*
 * Turns saved reminders into alarms, and turns fired alarms into high-priority notifications.
 * schedule and cancel both build their broadcast through reminderPendingIntent, using the hash of
 * the reminder id as the request code, so cancel matches what schedule registered. rescheduleAll
 * re-arms future reminders from ProgramReminderStore and deletes past ones. postNotification
 * creates the channel first, and it posts nothing on Android 13+ while the notification permission
 * is missing; requestNotificationPermissionIfNeeded asks for that permission from an activity.
 */
package com.example.meintv

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.ranges.coerceAtLeast

object ProgramReminderScheduler {
    private const val CHANNEL_ID = "epg_reminders"
    /**
     * Request code passed to requestPermissions, for matching the result in the activity's
     * permission callback.
     */
    const val NOTIFICATION_PERMISSION_REQUEST = 4512

    fun schedule(context: Context, reminder: ProgramReminder) {
        // A program that has already started gets no alarm at all.
        if (reminder.startMs <= System.currentTimeMillis()) return
        // The alarm is set minutesBefore ahead of the start, but never in the past. For a start at
        // 20:00 with 5 minutes it is 19:55; if it is already 19:58, the alarm is set for one
        // second from now.
        val triggerAt = (reminder.startMs - reminder.minutesBefore * 60_000L)
            .coerceAtLeast(System.currentTimeMillis() + 1_000L)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP uses wall-clock time and can wake the device. setAndAllowWhileIdle lets the
        // alarm fire in idle mode, though the system may deliver it somewhat late.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            reminderPendingIntent(context, reminder)
        )
    }

    fun cancel(context: Context, reminder: ProgramReminder) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(reminderPendingIntent(context, reminder))
    }

    fun rescheduleAll(context: Context) {
        val store = ProgramReminderStore(context)
        val now = System.currentTimeMillis()
        store.allProfiles().forEach {
            // Future reminders are armed again. Reminders whose start has passed are deleted,
            // because schedule would ignore them anyway.
            if (it.startMs > now) schedule(context, it) else store.remove(it.id)
        }
    }

    fun requestNotificationPermissionIfNeeded(activity: Activity) {
        // The runtime POST_NOTIFICATIONS permission exists only from API 33, so nothing is
        // requested on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION_REQUEST
            )
        }
    }

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26; below that, the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                UiText.detail(context,"Sendungserinnerungen","Programme reminders"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = UiText.detail(context,"Erinnerungen an vorgemerkte TV-Sendungen","Reminders for saved TV programmes") }
        )
    }

    fun postNotification(context: Context, reminder: ProgramReminder) {
        ensureChannel(context)
        // Without the permission on API 33+, the reminder is dropped silently, and the receiver
        // still removes it from the store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity instead of
        // stacking a new one.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // If the reminder's profile no longer exists, a generic profile label is used instead.
        val profileName=ProfileStore(context).profiles().firstOrNull{it.id==reminder.profileId}?.name?:UiText.detail(context,"Profil","Profile")
        // A minutesBefore of 0 or less gives the "starts now" wording. Any positive value is named
        // in the text, for example "starts in 5 minutes".
        val message=if(reminder.minutesBefore<=0) { UiText.detail(context,"$profileName • ${reminder.programTitle} beginnt jetzt auf ${reminder.channelName}.","$profileName • ${reminder.programTitle} starts now on ${reminder.channelName}.") } else { UiText.detail(context,"$profileName • ${reminder.programTitle} beginnt in ${reminder.minutesBefore} Minuten auf ${reminder.channelName}.","$profileName • ${reminder.programTitle} starts in ${reminder.minutesBefore} minutes on ${reminder.channelName}.") }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.meintv_icon)
            .setContentTitle("Tivexa • ${reminder.channelName}")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The notification id is the same hash that is used as the request code, so posting the
        // same reminder again replaces its notification.
        NotificationManagerCompat.from(context).notify(reminder.id.hashCode(), notification)
    }

    /**
     * Builds a broadcast to ProgramReminderReceiver that carries only the reminder id; the
     * receiver reloads the rest of the data from the store.
     */
    private fun reminderPendingIntent(context: Context, reminder: ProgramReminder): PendingIntent {
        val intent = Intent(context, ProgramReminderReceiver::class.java).apply {
            putExtra("reminder_id", reminder.id)
        }
        return PendingIntent.getBroadcast(
            context,
            reminder.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
