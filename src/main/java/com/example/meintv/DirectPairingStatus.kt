/*
 * Pairs a pairing state with optional detail text describing that state.
 */
package com.example.meintv

data class DirectPairingStatus(
  val state: DirectPairingState,
  val detail: String? = null,
)
