package com.dranebex.ui.ui.kb.itemview

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

internal interface KbArticleItemListener {
    fun onClick(article: KusKbArticle)
}

internal interface KbCategoryItemListener {
    fun onClick(category: KusKbCategory)
}

/**
 * An article row. The listener gets the tapped article.
 */
internal class KusKbArticleItemView(
    private val listener: KbArticleItemListener
) : KusItemView<KusKbArticle, KusKbArticleItemViewHolder>(KusKbArticle::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusKbArticleItemViewHolder.from(parent)

    override fun bindViewHolder(model: KusKbArticle, viewHolder: KusKbArticleItemViewHolder) {
        viewHolder.bind(model, listener)
    }

    /**
     * Articles with the same id are one row, so a changed title or description updates that row in
     * place.
     */
    override fun areItemsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle) = oldItem.id == newItem.id

    // Each fetch makes new article objects, so the shown fields are compared.
    override fun areContentsTheSame(oldItem: KusKbArticle, newItem: KusKbArticle) =
        oldItem.title == newItem.title && oldItem.metaDescription == newItem.metaDescription
}

/**
 * A category row. The listener gets the tapped category.
 */
internal class KusKbCategoryItemView(
    private val listener: KbCategoryItemListener
) : KusItemView<KusKbCategory, KusKbCategoryItemViewHolder>(KusKbCategory::class.java) {

    override fun createViewHolder(parent: ViewGroup) = KusKbCategoryItemViewHolder.from(parent)

    override fun bindViewHolder(model: KusKbCategory, viewHolder: KusKbCategoryItemViewHolder) {
        viewHolder.bind(model, listener)
    }

    /**
     * Categories with the same id are one row.
     */
    override fun areItemsTheSame(oldItem: KusKbCategory, newItem: KusKbCategory) = oldItem.id == newItem.id

    /**
     * Only the title and description are shown, so a change to any other field does not rebind the
     * row.
     */
    override fun areContentsTheSame(oldItem: KusKbCategory, newItem: KusKbCategory) =
        oldItem.title == newItem.title && oldItem.description == newItem.description
}

/**
 * The category's own description, the first row of the category screen.
 */
internal data class KusKbCategoryDescription(val description: String)

internal class KusKbCategoryDescriptionItemView :
    KusItemView<KusKbCategoryDescription, KusKbCategoryDescriptionItemView.ViewHolder>(
        KusKbCategoryDescription::class.java
    ) {

    /**
     * The description layout's root must be a TextView. The cast in createViewHolder throws
     * otherwise.
     */
    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun createViewHolder(parent: ViewGroup) = ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.kus_item_kb_category_description, parent, false) as TextView
    )

    override fun bindViewHolder(model: KusKbCategoryDescription, viewHolder: ViewHolder) {
        viewHolder.text.text = model.description
    }

    // A category has one description row.
    override fun areItemsTheSame(oldItem: KusKbCategoryDescription, newItem: KusKbCategoryDescription) = true
}
