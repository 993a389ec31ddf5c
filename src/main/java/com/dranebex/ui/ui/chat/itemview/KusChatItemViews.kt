package com.dranebex.ui.ui.chat.itemview

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.AnswerFeedbackClickListener
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIAnswerFeedbackTemplate
import com.dranebex.ui.model.KusUIChatDeletedEvent
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUITypingIndicator
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener

internal interface KbDeflectClickListener {
    fun kbDeflectArticleClicked(data: KusKbArticle)
}

internal interface KusOpenMergedConversationClickListener {
    fun openMergedConversation(conversationId: String)
}

internal interface KusOpenNewConversationClickListener {
    fun openNewConversation()
}

internal class KusChatViewHolder(view: View) : RecyclerView.ViewHolder(view)

/**
 * The row is inflated against the parent for its layout params but not attached, because
 * RecyclerView adds each row itself.
 */
private fun ViewGroup.inflate(layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

/**
 * A vertical list of buttons, for the choices of a template.
 */
private fun ViewGroup.buttonColumn() = KusChatViewHolder(LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    gravity = Gravity.END
})

private fun KusChatViewHolder.addButton(text: String?, onClick: () -> Unit) {
    (itemView as ViewGroup).addView(Button(itemView.context).apply {
        this.text = text
        setOnClickListener { onClick() }
    })
}

/**
 * A message row: body, an image or file attachment, and for the customer's unsent message the
 * retry line.
 */
private fun bindMessage(message: KusUIChatMessage, holder: KusChatViewHolder, listener: ChatMessageItemListener) {
    val view = holder.itemView
    val body = view.findViewById<TextView>(R.id.message_body)
    body.text = message.body
    // An empty or null body hides the text so an attachment-only message has no blank line.
    body.visibility = if (message.body.isNullOrEmpty()) View.GONE else View.VISIBLE
    // Returning true consumes the long press, so no further click handling follows it.
    body.setOnLongClickListener {
        listener.onTextLongClicked(message.body)
        true
    }
    val attachment = message.attachment
    // Only a content type starting with "image/" shows inline. Any other attachment, including one
    // with no type, shows as the file line.
    val isImage = attachment?.contentType?.startsWith("image/") == true
    val image = view.findViewById<ImageView>(R.id.message_image)
    image.visibility = if (isImage) View.VISIBLE else View.GONE
    // Clearing matters because holders are reused: without it a row without an image could keep
    // showing, or later receive, the previous row's picture.
    if (isImage) Glide.with(image).load(attachment?.link).into(image) else Glide.with(image).clear(image)
    image.setOnClickListener { listener.onImageClicked(attachment?.link) }
    val file = view.findViewById<TextView>(R.id.message_attachment)
    file.visibility = if (attachment != null && !isImage) View.VISIBLE else View.GONE
    file.text = attachment?.name
    file.setOnClickListener { listener.onAttachmentClicked(message) }
}

internal class KusSelfChatMessageItemView(
    private val listener: ChatMessageItemListener
) : KusItemView<KusUIChatMessage.SelfChatMessage, KusChatViewHolder>(KusUIChatMessage.SelfChatMessage::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusChatViewHolder(parent.inflate(R.layout.kus_item_chat_message)).apply {
        (itemView as LinearLayout).gravity = Gravity.END
    }

    override fun bindViewHolder(model: KusUIChatMessage.SelfChatMessage, viewHolder: KusChatViewHolder) {
        bindMessage(model, viewHolder, listener)
        val retry = viewHolder.itemView.findViewById<TextView>(R.id.message_retry)
        // The retry line appears only for a failed send, so its tap is reachable only then.
        retry.visibility = if (model.isFailed) View.VISIBLE else View.GONE
        retry.setOnClickListener { listener.onRetryClicked(model) }
    }

    override fun areItemsTheSame(oldItem: KusUIChatMessage.SelfChatMessage, newItem: KusUIChatMessage.SelfChatMessage) =
        oldItem.id == newItem.id
}

/**
 * The team's message, under its sender's name. The screen passes its view lifecycle owner; a row
 * shows fixed values, so it observes nothing with it.
 */
internal class KusOtherChatMessageItemView(
    private val listener: ChatMessageItemListener,
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner,
) : KusItemView<KusUIChatMessage.OtherChatMessage, KusChatViewHolder>(KusUIChatMessage.OtherChatMessage::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusChatViewHolder(parent.inflate(R.layout.kus_item_chat_message))

    override fun bindViewHolder(model: KusUIChatMessage.OtherChatMessage, viewHolder: KusChatViewHolder) {
        bindMessage(model, viewHolder, listener)
        viewHolder.itemView.findViewById<TextView>(R.id.sender_name).apply {
            text = model.senderName
            visibility = if (model.senderName.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    override fun areItemsTheSame(oldItem: KusUIChatMessage.OtherChatMessage, newItem: KusUIChatMessage.OtherChatMessage) =
        oldItem.id == newItem.id
}

/**
 * A centred line of text between the messages; the event rows below differ in their text and in
 * what a tap does.
 */
internal abstract class KusChatLineItemView<M : Any>(modelClass: Class<M>) : KusItemView<M, KusChatViewHolder>(modelClass) {
    override fun createViewHolder(parent: ViewGroup) = KusChatViewHolder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        // setPadding takes pixels, so these are 12 px, not density-scaled units.
        setPadding(0, 12, 0, 12)
        setTextColor(Color.DKGRAY)
    })

    override fun bindViewHolder(model: M, viewHolder: KusChatViewHolder) {
        val line = viewHolder.itemView as TextView
        line.text = text(model, line)
        line.setOnClickListener { onClick(model) }
    }

    abstract fun text(model: M, view: View): String

    /**
     * By default a tap on the line does nothing.
     */
    open fun onClick(model: M) = Unit
}

internal class KusChatEventItemView : KusChatLineItemView<KusUIChatEvent>(KusUIChatEvent::class.java) {
    override fun text(model: KusUIChatEvent, view: View) = model.text
}

internal class KusChatEndedItemView : KusChatLineItemView<KusUIChatEndedEvent>(KusUIChatEndedEvent::class.java) {
    override fun text(model: KusUIChatEndedEvent, view: View): String = view.context.getString(R.string.kus_chat_ended)
}

internal class KusChatDeletedItemView(
    private val listener: KusOpenNewConversationClickListener
) : KusChatLineItemView<KusUIChatDeletedEvent>(KusUIChatDeletedEvent::class.java) {
    override fun text(model: KusUIChatDeletedEvent, view: View): String = view.context.getString(R.string.kus_chat_deleted)

    override fun onClick(model: KusUIChatDeletedEvent) = listener.openNewConversation()
}

internal class KusChatMergedItemView(
    private val listener: KusOpenMergedConversationClickListener
) : KusChatLineItemView<KusUIChatMergedEvent>(KusUIChatMergedEvent::class.java) {
    override fun text(model: KusUIChatMergedEvent, view: View): String = view.context.getString(R.string.kus_chat_merged)

    override fun onClick(model: KusUIChatMergedEvent) {
        // Without a merge id the tap does nothing.
        model.conversationMergeId?.let { listener.openMergedConversation(it) }
    }
}

internal class KusTypingIndicatorItemView : KusChatLineItemView<KusUITypingIndicator>(KusUITypingIndicator::class.java) {
    override fun text(model: KusUITypingIndicator, view: View): String = view.context.getString(R.string.kus_typing)

    /**
     * Any two typing indicators count as the same item, since the row carries no data of its own.
     */
    override fun areItemsTheSame(oldItem: KusUITypingIndicator, newItem: KusUITypingIndicator) = true
}

/**
 * The rating buttons (1 to the form's scale, sharing the row's width, the chosen one marked) and,
 * once rated, the follow-up line that opens the response sheet.
 */
internal class KusChatSatisfactionItemView(
    private val listener: SatisfactionRatingItemListener
) : KusItemView<KusUIChatSatisfaction, KusChatViewHolder>(KusUIChatSatisfaction::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusChatViewHolder(parent.inflate(R.layout.kus_item_chat_satisfaction))

    override fun bindViewHolder(model: KusUIChatSatisfaction, viewHolder: KusChatViewHolder) {
        val view = viewHolder.itemView
        view.findViewById<TextView>(R.id.satisfaction_prompt).text = model.ratingPrompt
        val ratings = view.findViewById<LinearLayout>(R.id.satisfaction_ratings)
        // The holder may be reused from another rating row, so the old buttons are dropped first
        // or they would pile up on each bind.
        ratings.removeAllViews()
        // A scale of 5 gives five buttons, each of zero width and weight 1, so each takes a fifth
        // of the row. A scale below 1 gives no buttons.
        for (rating in 1..model.scaleOptions) {
            ratings.addView(Button(view.context).apply {
                // The chosen rating is shown in brackets, for example "[4]". A null rating marks
                // none.
                text = if (rating == model.rating) "[$rating]" else "$rating"
                isEnabled = !model.isLocked
                setOnClickListener { listener.onRatingClicked(rating, model) }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        view.findViewById<TextView>(R.id.satisfaction_feedback).apply {
            // Shown only after a rating, and only when the form asks a follow-up.
            visibility = if (model.rating != null && model.hasFollowupQuestion) View.VISIBLE else View.GONE
            // Shows the customer's answer once given, else the form's follow-up question. If both
            // are null, the line is empty.
            text = model.answer ?: model.originalCsat.form?.followupQuestion
            // The lock state is passed on rather than checked here, so the listener decides what a
            // tap on a locked form does.
            setOnClickListener { listener.changeFeedbackClicked(model, model.isLocked) }
        }
    }

    override fun areItemsTheSame(oldItem: KusUIChatSatisfaction, newItem: KusUIChatSatisfaction) =
        oldItem.originalCsat.id == newItem.originalCsat.id
}

/**
 * The last message's choices, one button each: multi-level-list options, then actions (the
 * follow-ups of a KB deflection when it has articles).
 */
internal class KusQuickReplyItemView(
    private val listener: QuickReplyClickListener
) : KusItemView<KusQuickReply, KusChatViewHolder>(KusQuickReply::class.java) {

    override fun createViewHolder(parent: ViewGroup) = parent.buttonColumn()

    override fun bindViewHolder(model: KusQuickReply, viewHolder: KusChatViewHolder) {
        (viewHolder.itemView as ViewGroup).removeAllViews()
        model.mllOptions.orEmpty().forEach { option ->
            viewHolder.addButton(option.displayName) { listener.mllChipSelected(option, model) }
        }
        model.actions.forEach { action ->
            viewHolder.addButton(action.displayText) {
                // Any non-null article list, even an empty one, sends the tap down the KB path.
                if (model.articles != null) listener.kbChipSelected(action, model) else listener.chipSelected(action)
            }
        }
    }
}

internal class KusAnswerFeedbackItemView(
    private val listener: AnswerFeedbackClickListener
) : KusItemView<KusUIAnswerFeedbackTemplate, KusChatViewHolder>(KusUIAnswerFeedbackTemplate::class.java) {

    override fun createViewHolder(parent: ViewGroup) = parent.buttonColumn()

    override fun bindViewHolder(model: KusUIAnswerFeedbackTemplate, viewHolder: KusChatViewHolder) {
        (viewHolder.itemView as ViewGroup).removeAllViews()
        model.actions.forEach { action ->
            viewHolder.addButton(action.displayText) { listener.answerFeedbackSelected(action, model) }
        }
    }
}

/**
 * One article a KB deflection offers; a tap opens it.
 */
internal class KusKbDeflectItemView(
    private val listener: KbDeflectClickListener
) : KusChatLineItemView<KusKbArticle>(KusKbArticle::class.java) {
    override fun text(model: KusKbArticle, view: View) = model.title

    override fun onClick(model: KusKbArticle) = listener.kbDeflectArticleClicked(model)
}
