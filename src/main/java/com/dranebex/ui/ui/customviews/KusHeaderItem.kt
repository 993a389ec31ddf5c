package com.dranebex.ui.ui.customviews

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

/**
 * A section header row of a list, such as "Categories".
 */
internal data class KusHeaderItem(val title: String)

internal class KusHeaderItemView :
    KusItemView<KusHeaderItem, KusHeaderItemView.ViewHolder>(KusHeaderItem::class.java) {

    /**
     * The header layout's root must be a TextView. The cast in createViewHolder throws otherwise.
     */
    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun createViewHolder(parent: ViewGroup) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.kus_item_header, parent, false) as TextView
    )

    override fun bindViewHolder(model: KusHeaderItem, viewHolder: ViewHolder) {
        /**
         * As a data class, headers with equal titles compare equal.
         */
        viewHolder.title.text = model.title
    }
}
