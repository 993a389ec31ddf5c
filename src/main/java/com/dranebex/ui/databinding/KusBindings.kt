package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

/**
 * What every view binding's inflate does: the layout is inflated without its parent's layout
 * params being lost, added to the parent only when asked, and then bound.
 */
internal inline fun <B> inflateBinding(
    inflater: LayoutInflater,
    @LayoutRes layout: Int,
    parent: ViewGroup?,
    attachToParent: Boolean,
    bind: (View) -> B,
): B {
    // Inflating against the parent without attaching keeps the root's layout params from the
    // parent's type.
    val root = inflater.inflate(layout, parent, false)
    // With attachToParent true but no parent, nothing is added.
    if (attachToParent) parent?.addView(root)
    return bind(root)
}
