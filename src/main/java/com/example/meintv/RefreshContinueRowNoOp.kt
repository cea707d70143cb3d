package com.example.meintv

/**
 * File-private no-argument callback that does nothing when invoked.
 */
private object RefreshContinueRowNoOp : () -> Unit {
    override fun invoke() {}
}
