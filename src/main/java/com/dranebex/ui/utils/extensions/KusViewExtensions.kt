/*
 * View helpers for snackbars, the soft keyboard, visibility and a shake animation. The keyboard
 * helpers get the InputMethodManager from the view's context.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import com.google.android.material.snackbar.Snackbar
import com.dranebex.ui.R

internal fun View.showSnackbar(message: String) {
    Snackbar.make(this, message, Snackbar.LENGTH_SHORT).show()
}

/**
 * The indefinite snackbar stays until the retry action is tapped or it is dismissed.
 */
internal fun View.showRetrySnackBar(message: String, retryListener: View.OnClickListener) {
    Snackbar.make(this, message, Snackbar.LENGTH_INDEFINITE)
        .setAction(R.string.kus_retry, retryListener)
        .show()
}

internal fun View.showKeyboard() {
    // The keyboard is asked for only if the view actually took focus. SHOW_IMPLICIT is a request
    // the system may decline.
    if(this.requestFocus()) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }

}

internal fun View.forceShowKeyboard() {
    if(this.requestFocus()) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the current state, so calling this while the keyboard is already
        // showing can hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }
}

internal fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}

internal fun View.setViewHeight(value: Int) {
    // Changes the params in place without requesting a layout, so the new height shows only after
    // the next layout pass.
    this.layoutParams.height = value
}

internal fun View.remove() {
    visibility = View.GONE
}

internal fun View.hide() {
    visibility = View.INVISIBLE
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.shake() {
    this.startAnimation(AnimationUtils.loadAnimation(context, R.anim.kus_shake))
}
