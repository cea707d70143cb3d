/*
 * Forwards every text change to the function stored in the shared holder, so the watcher can be
 * attached before the runner exists. If the holder is still empty, a change throws
 * UninitializedPropertyAccessException.
 */
package com.example.meintv

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

class GlobalSearchQueryWatcher internal constructor(
    private val applyQuery: Ref.ObjectRef<Function0<Unit>?>
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        (applyQuery.element
            ?: throw UninitializedPropertyAccessException("lateinit property applyQuery has not been initialized"))
            .invoke()
    }
}
