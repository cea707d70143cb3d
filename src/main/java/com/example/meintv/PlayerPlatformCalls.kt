/*
 * Groups thin pass-through wrappers around Android framework calls that PlayerActivity needs.
 * These cover registering a broadcast receiver with explicit flags, building and applying
 * picture-in-picture parameters, querying and entering picture-in-picture mode, creating
 * notification channels and remote actions, and recognising a refused foreground-service start.
 * Each wrapper forwards its arguments unchanged and returns the framework result, so no state is
 * held here and no call order is imposed.
 */
package com.example.meintv

import android.annotation.SuppressLint
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.os.Build
import androidx.annotation.RequiresApi

internal object PlayerPlatformCalls {
    /**
     * The Int is handed unchanged to the flags overload of registerReceiver, so the caller chooses
     * the flag values; the returned Intent is the matching sticky broadcast, or null.
     */
    @SuppressLint("WrongConstant", "UnspecifiedRegisterReceiverFlag")
    @RequiresApi(Build.VERSION_CODES.O)
    fun registerReceiver(
        activity: PlayerActivity,
        receiver: BroadcastReceiver?,
        filter: IntentFilter?,
        flags: Int,
    ): Intent? = activity.registerReceiver(receiver, filter, flags)

    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder = PictureInPictureParams.Builder()

    fun noOp() {}

    fun setPictureInPictureParams(
        playerActivity: PlayerActivity,
        params: PictureInPictureParams,
    ) {
        playerActivity.setPictureInPictureParams(params)
    }

    fun isInPictureInPictureMode(playerActivity: PlayerActivity): Boolean = playerActivity.isInPictureInPictureMode

    @RequiresApi(Build.VERSION_CODES.O)
    fun enterPictureInPictureMode(
        playerActivity: PlayerActivity,
        params: PictureInPictureParams,
    ): Boolean = playerActivity.enterPictureInPictureMode(params)

    /**
     * Accepts any value, including null, and is true only for an instance of
     * ForegroundServiceStartNotAllowedException, so a caught throwable can be tested without
     * naming that type at the call site.
     */
    fun isForegroundServiceStartNotAllowed(value: Any?): Boolean = value is ForegroundServiceStartNotAllowedException

    fun createNotificationChannel(
        id: String?,
        name: CharSequence?,
        importance: Int,
    ): NotificationChannel = NotificationChannel(id, name, importance)

    fun createRemoteAction(
        icon: Icon,
        title: CharSequence,
        contentDescription: CharSequence,
        intent: PendingIntent,
    ): RemoteAction = RemoteAction(icon, title, contentDescription, intent)

    fun noOp2() {}
}
