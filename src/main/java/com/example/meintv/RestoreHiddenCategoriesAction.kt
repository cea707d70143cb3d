/*
 * Wraps the restore-hidden-categories callback as a Function0 that only forwards the call.
 */
package com.example.meintv

private class RestoreHiddenCategoriesAction(
    private val onRestoreHiddenCategories: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        onRestoreHiddenCategories()
    }
}
