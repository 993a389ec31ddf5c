package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.dranebex.ui.R

/** View binding for kus_layout_no_network.xml, the shared "no internet" view with its retry button. */
internal class KusLayoutNoNetworkBinding private constructor(
    val root: View,
    val retryConversation: Button,
) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_no_network, parent, attachToParent, ::bind)

        /**
         * The retry button must be in the layout, since its property is non-null.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutNoNetworkBinding(root, root.findViewById(R.id.retry_conversation))
    }
}
