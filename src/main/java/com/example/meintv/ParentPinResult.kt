/*
 * Outcomes of checking an entered parent PIN.
 */
package com.example.meintv

enum class ParentPinResult {
    SUCCESS,
    INCORRECT,
    LOCKED,
    NOT_CONFIGURED,
}
