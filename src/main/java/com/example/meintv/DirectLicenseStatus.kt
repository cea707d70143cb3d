/*
 * Lists the lifecycle states a direct license check can report.
 */
package com.example.meintv

enum class DirectLicenseStatus {
  UNKNOWN,
  CHECKING,
  TRIAL,
  LICENSED,
  EXPIRED,
  PENDING,
  ERROR,
}
