/*
 * Carries loaded media entries together with an optional epgUrl, null by default.
 */
package com.example.meintv

data class LoadResult(val items: List<MediaEntry>, val epgUrl: String? = null)
