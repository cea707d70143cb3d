package com.example.meintv

/**
 * Orders entries by count, highest first; equal counts compare as equal.
 */
private val compareSecondCountDescending = compareByDescending<Map.Entry<String, Int>> { it.value }
