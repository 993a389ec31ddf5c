package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.dranebex.ui.R

/** View binding for kus_layout_empty_chat_history.xml. */
internal class KusLayoutEmptyChatHistoryBinding private constructor(
    val root: View,
    val offlineImage: ImageView,
    val btnCreateConversation: Button,
) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_empty_chat_history, parent, attachToParent, ::bind)

        /**
         * The image and the button must both be in the layout, since their properties are
         * non-null.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutEmptyChatHistoryBinding(
            root,
            root.findViewById(R.id.offline_image),
            root.findViewById(R.id.btn_create_conversation),
        )
    }
}
