package com.example.meintv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast

/** The rule "play only through a VPN", set in the VPN settings. */
object VpnSupport {
    fun isVpnActive(context: Context): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = connectivity.activeNetwork ?: return false
        return connectivity.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /** True, with a notice to the user, when the rule is on and no VPN is up; the caller then stops. */
    fun blockPlaybackIfNeeded(context: Context): Boolean {
        if (!AppSettings(context).requireVpnForPlayback || isVpnActive(context)) return false
        Toast.makeText(
            context,
            UiText.detail(context, "Wiedergabe nur mit aktivem VPN.", "Playback only with an active VPN."),
            Toast.LENGTH_LONG
        ).show()
        return true
    }
}
