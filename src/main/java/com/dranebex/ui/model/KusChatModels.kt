package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.kb.KusKbArticle

/**
 * A message row of the chat screen: the customer's own (SelfChatMessage) or the team's
 * (OtherChatMessage).
 */
internal sealed class KusUIChatMessage {
    /**
     * Stored messages carry the service's id; messages not stored yet carry "local-" and a
     * counter, such as "local-3".
     */
    abstract val id: String
    abstract val body: String?
    abstract val attachment: KusChatAttachment?

    /**
     * A customer's message. One the service has not stored yet is local: it is sending, or it
     * failed and shows retry.
     */
    data class SelfChatMessage(
        override val id: String,
        override val body: String?,
        override val attachment: KusChatAttachment? = null,
        val isLocal: Boolean = false,
        val isFailed: Boolean = false,
    ) : KusUIChatMessage()

    /**
     * A team member's message. The sender's name and avatar are null while the sender is unknown
     * or could not be looked up.
     */
    data class OtherChatMessage(
        override val id: String,
        override val body: String?,
        override val attachment: KusChatAttachment? = null,
        val senderName: String? = null,
        val senderAvatarUrl: String? = null,
    ) : KusUIChatMessage()
}

/**
 * AUTH_ERROR is a load that the service refused with a 403; every other failed load is
 * OTHER_ERROR.
 */
internal enum class KusUIChatMessageError { AUTH_ERROR, OTHER_ERROR }

/**
 * The satisfaction survey of an ended conversation, as the form row shows it.
 */
internal data class KusUIChatSatisfaction(val originalCsat: KusSatisfaction) {
    val ratingPrompt: String? get() = originalCsat.form?.ratingPrompt
    /**
     * A survey without a form, or a form without scaleOptions, rates on a scale of 5.
     */
    val scaleOptions: Int get() = originalCsat.form?.scaleOptions ?: 5
    val rating: Int? get() = originalCsat.response?.rating
    val answer: String? get() = originalCsat.response?.answer
    /**
     * A missing or blank follow-up question counts as none, so a rating goes straight to the
     * confirmation.
     */
    val hasFollowupQuestion: Boolean get() = !originalCsat.form?.followupQuestion.isNullOrBlank()
    /**
     * The survey is locked once lockedAt has passed. Without a lockedAt it never locks, because
     * Long.MAX_VALUE is never below the clock.
     */
    val isLocked: Boolean get() = (originalCsat.lockedAt ?: Long.MAX_VALUE) < System.currentTimeMillis()
}

/**
 * The choices of the last message's template: quick-reply or follow-up actions (with the
 * deflected articles for a KB deflection) and multi-level-list options.
 */
internal data class KusQuickReply(
    val actions: List<KusMessageAction>,
    val articles: List<KusKbArticle>? = null,
    val mllOptions: List<KusMLLChild>? = null,
)

/**
 * "Was this answer helpful?" under the last message.
 */
internal data class KusUIAnswerFeedbackTemplate(val messageId: String, val actions: List<KusMessageAction>)

internal data class KusUITypingIndicator(val status: KusTypingStatus)

/**
 * A line about the conversation between the messages.
 */
internal data class KusUIChatEvent(val text: String)

/**
 * The class has no fields, so every instance equals every other, like a data object.
 */
internal class KusUIChatEndedEvent {
    override fun equals(other: Any?) = other is KusUIChatEndedEvent
    override fun hashCode() = 1
}

/**
 * Every instance equals every other; its hash code differs from that of the ended event.
 */
internal class KusUIChatDeletedEvent {
    override fun equals(other: Any?) = other is KusUIChatDeletedEvent
    override fun hashCode() = 2
}

/**
 * conversationMergeId is the conversation this one was merged into, or null.
 */
internal data class KusUIChatMergedEvent(val conversationMergeId: String?)

/**
 * The callbacks of a message row: a tap on an image or an attachment, a retry of a failed local
 * message, and a long press on the text.
 */
internal interface ChatMessageItemListener {
    fun onImageClicked(imageUrl: String?)
    fun onAttachmentClicked(chatMessage: KusUIChatMessage)
    fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage)
    fun onTextLongClicked(text: String?)
}

internal interface SatisfactionRatingItemListener {
    fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction)
    fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction, isLocked: Boolean)
}

internal interface AnswerFeedbackClickListener {
    fun answerFeedbackSelected(action: KusMessageAction, data: KusUIAnswerFeedbackTemplate)
}

internal interface QuickReplyClickListener {
    fun chipSelected(action: KusMessageAction)
    fun kbChipSelected(action: KusMessageAction, data: KusQuickReply)
    fun mllChipSelected(action: KusMLLChild, data: KusQuickReply)
    fun kObjectActionSelected(action: KusKObjectAction)
}
