package com.example.meintv

/**
 * The order is Live, Movie, Series: settings rows map to entries by position, and stores save the
 * constant names.
 */
enum class ContentKind { LIVE, VOD, SERIES }
