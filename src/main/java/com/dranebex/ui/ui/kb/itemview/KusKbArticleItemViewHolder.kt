/*
 * Turns one knowledge-base article into a list row. from inflates the row without attaching it to
 * the parent, as RecyclerView requires. bind renders the trimmed title and meta description as
 * Markdown and sends a tap anywhere on the row to the listener with that article.
 */
package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.databinding.KusItemKbArticleBinding
import io.noties.markwon.Markwon
import io.noties.markwon.movement.MovementMethodPlugin

@Suppress("detekt.UnusedPrivateClass")
internal class KusKbArticleItemViewHolder private constructor(
    val binding: KusItemKbArticleBinding
) : RecyclerView.ViewHolder(binding.root) {

    companion object {
        fun from(parent: ViewGroup): KusKbArticleItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val binding = KusItemKbArticleBinding.inflate(layoutInflater, parent, false)
            return KusKbArticleItemViewHolder(binding)
        }
    }

    fun bind(data: KusKbArticle, clickListener: KbArticleItemListener) {
        val markwon = Markwon.builder(itemView.context)
            .usePlugin(MovementMethodPlugin.none())
            .build()
        markwon.setMarkdown(binding.title, data.title.trim())
        // A null meta description renders as empty text, so a recycled row never keeps the
        // previous article's description.
        markwon.setMarkdown(binding.description, data.metaDescription?.trim() ?: "")
        binding.root.setOnClickListener { clickListener.onClick(data) }
    }
}
