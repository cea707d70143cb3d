/*
 * Gives the rest of the app one purchase entry point that forwards each call to
 * DirectLicenseClient, PlayEntitlement or DirectPairingPurchaseDialog. Both open and restore first
 * mark the license as needing a refresh, then hand off to the dialog or to an external page.
 */
package com.example.meintv

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

object PlayPurchase {
  val isAvailable: Boolean = true

  fun initialize(context: Context, onChanged: () -> Unit = {}) {
    DirectLicenseClient.sync(context) { onChanged() }
  }

  fun statusLabel(context: Context): String = PlayEntitlement.statusLabel(context)

  fun open(activity: AppCompatActivity, onChanged: () -> Unit = {}) {
    DirectLicenseClient.markNeedsRefresh(activity)
    DirectPairingPurchaseDialog.show(activity, onChanged)
  }

  fun restore(activity: AppCompatActivity, onChanged: () -> Unit = {}) {
    DirectLicenseClient.markNeedsRefresh(activity)
    val intent = Intent(Intent.ACTION_VIEW, DirectLicenseClient.restoreUri(activity))
    // If no activity can handle the restore URI, startActivity throws; the failure is caught and
    // shown as a long toast rather than propagating.
    runCatching { activity.startActivity(intent) }
      .onFailure {
        Toast.makeText(
          activity,
          UiText.detail(activity, "Wiederherstellungsseite konnte nicht geöffnet werden.", "Could not open the restore page."),
          Toast.LENGTH_LONG
        ).show()
      }
  }

  fun isPurchased(context: Context): Boolean = DirectLicenseClient.isLicensed(context)
  fun purchaseToken(context: Context): String? = DirectLicenseClient.licenseId(context)
  fun trialDaysRemaining(context: Context): Long = DirectLicenseClient.trialDaysRemaining(context)
}
