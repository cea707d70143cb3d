package com.example.meintv

/**
 * An Xtream account as player_api.php describes it in user_info and server_info.
 * expiresAtMs and createdAtMs are null when the panel sends none (an unlimited account).
 */
data class XtreamAccountInfo(
    val username: String,
    val status: String,
    val expiresAtMs: Long?,
    val isTrial: Boolean,
    val activeConnections: Int,
    val maxConnections: Int,
    val createdAtMs: Long?,
    val allowedOutputFormats: List<String>,
    val serverUrl: String,
    val timezone: String
)
