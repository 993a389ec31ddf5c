/*
 * Turns one knowledge-base category into a list row in the same way as the article row. from
 * inflates the row without attaching it to the parent, and bind renders the title and description
 * as Markdown and forwards row taps with the category.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.databinding.KusItemKbCategoryBinding
import io.noties.markwon.Markwon
import io.noties.markwon.movement.MovementMethodPlugin

@Suppress("detekt.UnusedPrivateClass")
internal class KusKbCategoryItemViewHolder private constructor(
    val binding: KusItemKbCategoryBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusKbCategoryItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbCategoryBinding.inflate(layoutInflater, parent, false)
            return KusKbCategoryItemViewHolder(binding)
        }
    }

    fun bind(data: KusKbCategory, clickListener: KbCategoryItemListener) {
        val markwon = Markwon.builder(itemView.context)
            .usePlugin(MovementMethodPlugin.none())
            .build()
        // Title and description may both be null here; each falls back to empty text, so a
        // recycled row never shows stale content.
        markwon.setMarkdown(binding.title, data.title?.trim() ?: "")
        markwon.setMarkdown(binding.description, data.description?.trim() ?: "")
        binding.root.setOnClickListener { clickListener.onClick(data) }
    }
}
