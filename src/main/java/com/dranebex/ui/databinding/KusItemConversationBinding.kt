package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView

/** View binding for kus_item_conversation.xml, one row of the chat history. */
internal class KusItemConversationBinding private constructor(
    val root: View,
    val avatar: KusAvatarView,
    val name: TextView,
    val preview: TextView,
) {
    companion object {
        /**
         * Inflates one chat history row; the root is added to parent only when attachToParent is
         * true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_item_conversation, parent, attachToParent, ::bind)

        /**
         * avatar, name and preview are required, and a missing id makes bind throw.
         */
        @JvmStatic
        fun bind(root: View) = KusItemConversationBinding(
            root,
            root.findViewById(R.id.avatar),
            root.findViewById(R.id.name),
            root.findViewById(R.id.preview),
        )
    }
}
