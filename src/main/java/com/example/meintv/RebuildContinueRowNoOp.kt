package com.example.meintv

/**
 * No-argument callback whose invocation has no effect.
 */
internal object RebuildContinueRowNoOp : () -> Unit {
    override fun invoke() {}
}
