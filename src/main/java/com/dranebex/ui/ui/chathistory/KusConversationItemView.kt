package com.dranebex.ui.ui.chathistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusItemConversationBinding
import com.dranebex.ui.model.KusUIConversation

/**
 * Made only through from(), so every holder has an inflated row binding.
 */
internal class KusConversationItemViewHolder private constructor(
    val binding: KusItemConversationBinding
) : RecyclerView.ViewHolder(binding.root) {

    interface ConversationItemListener {
        fun onClick(conversation: KusUIConversation)
    }

    companion object {
        fun from(parent: ViewGroup): KusConversationItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            // RecyclerView adds the row to the list itself, so it is not attached to the parent
            // here.
            val binding = KusItemConversationBinding.inflate(layoutInflater, parent, false)
            return KusConversationItemViewHolder(binding)
        }
    }

    fun bind(data: KusUIConversation, clickListener: ConversationItemListener) {
        binding.avatar.setAvatarView(data.name, data.avatarUrl)
        binding.name.text = data.name
        binding.preview.text = data.preview
        // The listener is set on every bind, so a recycled row reports the conversation it shows
        // now, not an earlier one.
        binding.root.setOnClickListener { clickListener.onClick(data) }
    }
}

/**
 * The chat history's conversation row. The screen passes its view lifecycle owner; a row shows
 * fixed values, so it observes nothing with it.
 */
internal class KusConversationItemView(
    private val listener: KusConversationItemViewHolder.ConversationItemListener,
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner,
) : KusItemView<KusUIConversation, KusConversationItemViewHolder>(KusUIConversation::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusConversationItemViewHolder.from(parent)

    override fun bindViewHolder(model: KusUIConversation, viewHolder: KusConversationItemViewHolder) {
        viewHolder.bind(model, listener)
    }

    /**
     * Rows with the same conversation id count as the same row across list updates.
     */
    override fun areItemsTheSame(oldItem: KusUIConversation, newItem: KusUIConversation) =
        oldItem.id == newItem.id
}
