package com.dranebex.ui.ui.chat

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.ui.R
import com.dranebex.ui.model.KusDescribeAttributes

/**
 * The chat destination's arguments (Safe Args); with no conversationId a new conversation starts.
 */
internal data class KusChatFragmentArgs(
    val describeAttributes: KusDescribeAttributes? = null,
    val conversationId: String? = null,
    val conversationTitle: String? = null,
    val defaultMessage: KusInitialMessage? = null,
) : NavArgs {
    /**
     * A missing key reads as null, so every argument is optional.
     */
    companion object {
        // navArgs() finds this static method by reflection.
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = KusChatFragmentArgs(
            bundle.get("describeAttributes") as KusDescribeAttributes?,
            bundle.getString("conversationId"),
            bundle.getString("conversationTitle"),
            bundle.get("defaultMessage") as KusInitialMessage?,
        )
    }
}

/**
 * The chat destination's actions (Safe Args).
 */
internal class KusChatFragmentDirections private constructor() {

    /**
     * Bundle keys must match what the destination reads, for example "mllChild" in
     * KusMllBottomSheetFragment.
     */
    private data class Action(private val id: Int, private val args: Bundle = Bundle()) : NavDirections {
        override fun getActionId() = id

        override fun getArguments() = args
    }

    companion object {
        fun actionShowLargeImageviewer(conversationId: String?, imageUrl: String): NavDirections =
            Action(R.id.action_show_large_imageviewer, bundleOf("conversationId" to conversationId, "imageUrl" to imageUrl))

        fun showMLLBottomSheet(mllChild: KusMLLChild): NavDirections =
            Action(R.id.show_MLL_bottom_sheet, bundleOf("mllChild" to mllChild))

        fun showKbDeflectArticle(articleId: String, knowledgeBaseId: String?): NavDirections =
            Action(R.id.show_kb_deflect_article, bundleOf("articleId" to articleId, "knowledgeBaseId" to knowledgeBaseId))

        fun showEndChatBottomSheet(conversationId: String?): NavDirections =
            Action(R.id.show_end_chat_bottom_sheet, bundleOf("conversationId" to conversationId))

        /**
         * The sheet reads "satisfaction" with getSerializable and "isLocked" with getBoolean.
         */
        fun showCsatResponseBottomSheet(satisfaction: KusSatisfaction, isLocked: Boolean): NavDirections =
            Action(R.id.show_csat_response_bottom_sheet, bundleOf("satisfaction" to satisfaction, "isLocked" to isLocked))

        /**
         * This action takes no arguments, so its Bundle is empty.
         */
        fun showCsatconfirmation(): NavDirections = Action(R.id.show_csatconfirmation)
    }
}
