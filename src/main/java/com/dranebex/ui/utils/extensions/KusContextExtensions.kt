package com.dranebex.ui.utils.extensions

import android.content.Context
import android.widget.Toast

/**
 * Always uses the short duration. Call it from the main thread.
 */
internal fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
