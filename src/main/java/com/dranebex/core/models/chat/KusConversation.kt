package com.dranebex.core.models.chat

class KusConversation {
    var id: String? = null
    /**
     * Every field is nullable, so an attribute the document lacks stays null. rawJson is never
     * parsed.
     */
    @Transient
    var rawJson: Any? = null
    var preview: String? = null
    var ended: Boolean? = null
    var createdAt: String? = null
    var lastMessageAt: String? = null
    var lastSeenAt: String? = null
    var mergedTo: String? = null
    var brandId: String? = null
}

/**
 * A PubNub message telling that a conversation was merged into another.
 */
class KusConversationMerge(val data: KusConversationMergeData? = null)

class KusConversationMergeData {
    var mergedTo: String? = null
}

/**
 * The customer's read state, answered when messages are marked read.
 */
class KusSessionStats {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var lastSeenAt: String? = null
    var unreadCount: Int? = null
}

class KusAssistant {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var name: String? = null
    /**
     * dialog and node read as empty strings, not null, when absent.
     */
    var dialog: String = ""
    var node: String = ""
    @Transient
    var messages: List<KusChatMessage> = emptyList()
}
