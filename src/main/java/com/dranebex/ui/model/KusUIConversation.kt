package com.dranebex.ui.model

/**
 * One row of the chat history: the conversation's id, who it is with, the last message and the
 * number of messages the customer has not read.
 */
internal data class KusUIConversation(
    val id: String,
    val name: String?,
    val avatarUrl: String?,
    val preview: String?,
    val unreadCount: Int,
)
