package com.dranebex.ui.ui.chathistory

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.ui.R
import com.dranebex.ui.model.KusDescribeAttributes

/**
 * The chat history destination's actions (Safe Args).
 */
internal class KusChatHistoryFragmentDirections private constructor() {

    /**
     * As a data class, two requests with equal arguments are equal.
     */
    private data class ActionOpenConversation(
        val describeAttributes: KusDescribeAttributes?,
        val conversationId: String?,
        val conversationTitle: String?,
        val defaultMessage: KusInitialMessage?,
    ) : NavDirections {
        override fun getActionId() = R.id.action_open_conversation

        /**
         * These keys must match the argument names the chat destination reads. A null argument is
         * put in as null, so the destination also reads null.
         */
        override fun getArguments() = bundleOf(
            "describeAttributes" to describeAttributes,
            "conversationId" to conversationId,
            "conversationTitle" to conversationTitle,
            "defaultMessage" to defaultMessage,
        )
    }

    companion object {
        /**
         * Opens the chat screen on the given conversation, or on a new one when the id is null.
         */
        fun actionOpenConversation(
            describeAttributes: KusDescribeAttributes?,
            conversationId: String?,
            conversationTitle: String?,
            defaultMessage: KusInitialMessage?,
        ): NavDirections =
            ActionOpenConversation(describeAttributes, conversationId, conversationTitle, defaultMessage)
    }
}
