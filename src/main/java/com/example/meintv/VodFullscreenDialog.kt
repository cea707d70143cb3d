package com.example.meintv

import android.app.Activity
import android.app.Dialog
import android.view.Window
import androidx.media3.ui.PlayerView

/**
 * The inline film preview in full screen: the shared player moves into a full-screen dialog and
 * keeps playing; back (or dismiss) moves it back into the inline view.
 */
object VodFullscreenDialog {
    fun show(activity: Activity, inlinePlayer: PlayerView) {
        if (activity.isFinishing || activity.isDestroyed) return
        val fullView = PlayerView(activity).apply {
            useController = true
            keepScreenOn = true
            contentDescription = UiText.detail(activity, "Film im Vollbild", "Movie in full screen")
        }
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(fullView)
        PlaybackSession.detach(inlinePlayer)
        PlaybackSession.attach(activity, fullView)
        dialog.setOnDismissListener {
            PlaybackSession.detach(fullView)
            PlaybackSession.attach(activity, inlinePlayer)
            inlinePlayer.showController()
        }
        dialog.show()
        fullView.showController()
    }
}
