package com.dranebex.core.models.chat

import java.io.Serializable

/**
 * The satisfaction survey of a conversation: the form asked and the customer's response so far.
 * It can no longer be changed after lockedAt (epoch milliseconds), if it has one.
 */
class KusSatisfaction(
    var id: String?,
    @Transient var rawJson: Any? = null,
    val response: KusCsatResponse?,
    val form: KusCsatForm?,
    val conversationId: String?,
    val lockedAt: Long?
) : Serializable {
    /**
     * It is outside the constructor, so it starts null.
     */
    var timetoken: Long? = null
}

/**
 * rawJson is transient here too, so Java serialization leaves it out and it comes back null.
 */
class KusCsatForm : Serializable {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var ratingPrompt: String? = null
    var followupQuestion: String? = null
    var scaleOptions: Int? = null
}

class KusCsatResponse : Serializable {
    var rating: Int? = null
    var answer: String? = null
}
