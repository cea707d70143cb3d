/*
 * Holds one content source; any field not supplied defaults to an empty string.
 */
package com.example.meintv

data class SourceProfile(
    val id: String,
    val name: String,
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val xtreamServer: String = "",
    val xtreamUser: String = "",
    val xtreamPassword: String = ""
) {
    /**
     * True only when server, user and password are all non-blank. Whitespace-only values count as
     * missing.
     */
    val isXtream: Boolean
        get() = xtreamServer.isNotBlank() && xtreamUser.isNotBlank() && xtreamPassword.isNotBlank()
}
