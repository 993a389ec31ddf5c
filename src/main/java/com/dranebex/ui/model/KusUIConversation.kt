package com.dranebex.ui.model

/**
 * One row of the chat history: the conversation's id, the team it is with and its last message.
 */
internal data class KusUIConversation(
    val id: String,
    val name: String?,
    val avatarUrl: String?,
    val preview: String?,
)
