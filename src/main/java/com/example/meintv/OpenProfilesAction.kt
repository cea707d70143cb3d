/*
 * A Function0 that opens ProfileActivity from the given activity through an explicit intent.
 */
package com.example.meintv

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

private class OpenProfilesAction(
    private val activity: AppCompatActivity
) : Function0<Unit> {
    override fun invoke() {
        activity.startActivity(Intent(activity, ProfileActivity::class.java))
    }
}
