/*
 * Runs when a reminder alarm fires: it finds the reminder by id across all profiles, posts its
 * notification, and then deletes it from the store.
 */
package com.example.meintv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ProgramReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminderId = intent.getStringExtra("reminder_id") ?: return
        val store = ProgramReminderStore(context)
        // A reminder that was removed before its alarm fired is not found here, so nothing is
        // posted.
        val reminder = store.allProfiles().firstOrNull { it.id == reminderId } ?: return
        ProgramReminderScheduler.postNotification(context, reminder)
        store.remove(reminderId)
    }
}
