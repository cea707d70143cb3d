/*
 * Declares five state constants; their declared order sets each ordinal and compareTo result.
 */
package com.example.meintv

enum class OfflineDownloadState { QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED }
