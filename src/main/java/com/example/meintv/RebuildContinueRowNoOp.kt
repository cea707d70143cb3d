package com.example.meintv

/**
 * A stateless callback that does nothing, so one shared instance serves every caller.
 */
private object RebuildContinueRowNoOp : () -> Unit {
    override fun invoke() {}
}
