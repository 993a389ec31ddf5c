package com.dranebex.core.models.chat

import com.dranebex.core.models.kb.KusKbArticle
import java.io.Serializable

/**
 * A message of a conversation. direction is "in" for the customer's messages and "out" for the
 * team's.
 */
class KusChatMessage {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var body: String? = null
    var direction: String? = null
    var createdAt: String? = null
    var sentById: String? = null
    /**
     * Empty when the JSON has none, and entries may be null.
     */
    var attachmentIds: List<String?> = emptyList()
    @Transient
    var template: KusMessageTemplate? = null
    var pubnubTimetoken: Long? = null
}

class KusChatAttachment {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var name: String? = null
    var contentType: String? = null
    var link: String = ""
}

/**
 * A message template. KusMessageTemplateJsonAdapter picks the subclass from templateType.
 */
open class KusMessageTemplate {
    var id: String? = null
    var templateType: String? = null
    var body: String? = null
}

/**
 * Quick replies: the customer answers by picking one of the actions.
 */
class KusQuickReplyMessageTemplate : KusMessageTemplate() {
    /**
     * Empty, not null, when the template has no actions.
     */
    var actions: List<KusMessageAction> = emptyList()
}

/**
 * A multi-level list: the customer picks a leaf of the options tree.
 */
class KusMllMessageTemplate : KusMessageTemplate() {
    var options: List<KusMLLChild> = emptyList()
}

/**
 * Knowledge-base deflection: the articles come from the document's included list, and the actions
 * follow up on them.
 */
class KusKbDeflectMessageTemplate : KusMessageTemplate() {
    @Transient
    var articles: List<KusKbArticle> = emptyList()
    var actions: List<KusMessageAction> = emptyList()
}

class KusMessageAction(val displayText: String? = null, val value: String? = null)

class KusMLLChild(
    val id: String? = null,
    val displayName: String? = null,
    val children: List<KusMLLChild>? = null
) : Serializable

data class KusMllSelection(val id: String?, val displayName: String?) : Serializable

class KusKObjectAction(val id: String? = null, val displayText: String? = null)

class KusMessagePage(val messages: List<KusChatMessage>)

enum class KusTypingStatus {
    @com.squareup.moshi.Json(name = "typing")
    USER_TYPING_STARTED,

    @com.squareup.moshi.Json(name = "typing-ended")
    USER_TYPING_ENDED,

    @com.squareup.moshi.Json(name = "unknown")
    TYPING_UNKNOWN
}
