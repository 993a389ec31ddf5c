package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dranebex.ui.R

/**
 * View binding for kus_fragment_chat_history.xml. The toolbar views (motionToolbar, min, title)
 * are nullable because a layout variant may leave them out.
 */
internal class KusFragmentChatHistoryBinding private constructor(
    val root: View,
    val appbarLayout: View,
    val title: TextView?,
    val min: View?,
    val motionToolbar: KusLayoutHistoryToolbarBinding?,
    val conversationListSwipeRefresh: SwipeRefreshLayout,
    val rvConversation: RecyclerView,
    val emptyChatView: KusLayoutEmptyChatHistoryBinding,
    val noNetworkView: KusLayoutNoNetworkBinding,
    val btnNewConversation: Button,
    val dranebexWatermark: View,
) {
    companion object {
        /**
         * Inflates kus_fragment_chat_history and binds it; the root is added to parent only when
         * attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_chat_history, parent, attachToParent, ::bind)

        /**
         * title, min and motion_toolbar may be absent and become null; the toolbar binding is made
         * only when its view exists. Every other id must be present or bind throws.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentChatHistoryBinding(
            root,
            root.findViewById(R.id.appbar_layout),
            root.findViewById(R.id.title),
            root.findViewById(R.id.min),
            root.findViewById<View>(R.id.motion_toolbar)?.let { KusLayoutHistoryToolbarBinding.bind(it) },
            root.findViewById(R.id.conversation_list_swipe_refresh),
            root.findViewById(R.id.rv_conversation),
            KusLayoutEmptyChatHistoryBinding.bind(root.findViewById(R.id.empty_chat_view)),
            KusLayoutNoNetworkBinding.bind(root.findViewById(R.id.no_network_view)),
            root.findViewById(R.id.btn_new_conversation),
            root.findViewById(R.id.dranebex_watermark),
        )
    }
}
