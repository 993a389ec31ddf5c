package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dranebex.ui.R
import com.dranebex.ui.ui.chat.KusChatInputView
import com.dranebex.ui.ui.customviews.KusAvatarView

/** View binding for kus_fragment_chat.xml, the chat screen. */
internal class KusFragmentChatBinding private constructor(
    val root: View,
    val kusChatAppBarLayout: View,
    val chatAppBar: KusLayoutChatToolbarBinding,
    val offlineBanner: KusLayoutOfflineBannerBinding,
    val offlineImage: ImageView,
    val chatSwiperefresh: SwipeRefreshLayout,
    val rvChat: RecyclerView,
    val scrollButton: Button,
    val newConversationBtnLayout: View,
    val btnNewConversation: Button,
    val inputView: KusChatInputView,
    val dranebexWatermark: View,
) {
    /**
     * The JvmStatic members let Java call KusFragmentChatBinding.inflate and bind directly.
     */
    companion object {
        /**
         * Inflates kus_fragment_chat and binds it; the root is added to parent only when
         * attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_chat, parent, attachToParent, ::bind)

        /**
         * Every view here is required. If an id is missing, findViewById's null goes to a non-null
         * parameter and bind throws. chat_app_bar and offline_banner are included layouts, bound
         * by their own bindings.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentChatBinding(
            root,
            root.findViewById(R.id.kus_chat_app_bar_layout),
            KusLayoutChatToolbarBinding.bind(root.findViewById(R.id.chat_app_bar)),
            KusLayoutOfflineBannerBinding.bind(root.findViewById(R.id.offline_banner)),
            root.findViewById(R.id.offline_image),
            root.findViewById(R.id.chat_swiperefresh),
            root.findViewById(R.id.rv_chat),
            root.findViewById(R.id.scroll_button),
            root.findViewById(R.id.new_conversation_btn_layout),
            root.findViewById(R.id.btn_new_conversation),
            root.findViewById(R.id.input_view),
            root.findViewById(R.id.dranebex_watermark),
        )
    }
}

/** View binding for kus_layout_chat_toolbar.xml, the chat screen's toolbar. */
internal class KusLayoutChatToolbarBinding private constructor(
    val root: View,
    val chatToolbar: Toolbar,
    val chatTeamAvatar: KusAvatarView,
    val chatTitle: TextView,
    val chatWaiting: TextView,
    val endChat: View,
    val chatMin: View,
) {
    companion object {
        /**
         * All six views are required, and a missing id makes bind throw.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutChatToolbarBinding(
            root,
            root.findViewById(R.id.chat_toolbar),
            root.findViewById(R.id.chat_team_avatar),
            root.findViewById(R.id.chat_title),
            root.findViewById(R.id.chat_waiting),
            root.findViewById(R.id.end_chat),
            root.findViewById(R.id.chat_min),
        )
    }
}
