/*
 * Lists the states a pairing attempt can report while it is polled.
 */
package com.example.meintv

enum class DirectPairingState {
  PENDING,
  PAID,
  EXPIRED,
  CANCELLED,
  ERROR,
}
