package com.dranebex.ui.ui.customviews

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView

/**
 * An empty row that keeps a list's first and last items off its edges.
 */
internal class KusBlankItem {
    /**
     * All blank items are equal, so list diffing treats any two as the same row. The constant hash
     * keeps hashCode consistent with equals.
     */
    override fun equals(other: Any?) = other is KusBlankItem
    override fun hashCode() = 0
}

internal class KusBlankItemView : KusItemView<KusBlankItem, KusBlankItemView.ViewHolder>(KusBlankItem::class.java) {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The row's only purpose is its height, the small padding, so it is a bare View with nothing
     * to bind.
     */
    override fun createViewHolder(parent: ViewGroup) = ViewHolder(View(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.kus_padding_small)
        )
    })

    override fun bindViewHolder(model: KusBlankItem, viewHolder: ViewHolder) = Unit
}
