package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dranebex.ui.R

/** View binding for kus_layout_offline_banner.xml, the shared "you are offline" banner. */
internal class KusLayoutOfflineBannerBinding private constructor(val root: View) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_offline_banner, parent, attachToParent, ::bind)

        /**
         * The banner has no child views to bind, so only its root is kept.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutOfflineBannerBinding(root)
    }
}
