package com.dranebex.core.providers

/**
 * A push notification about a new message in a conversation.
 */
data class KusPushNotification(
    val displayText: String,
    val conversationId: String?,
    val title: String?
)
