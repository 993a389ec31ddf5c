package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One kind of row in a [KusAdapter]: the model class it shows, how its view holder is made, and
 * how a model is bound to it. Rows are matched to their item view by the model's class.
 */
internal abstract class KusItemView<M : Any, VH : RecyclerView.ViewHolder>(
    private val modelClass: Class<M>
) {
    /**
     * isInstance also matches subclasses, so the item view order in KusAdapter decides which one
     * shows a subclass.
     */
    fun isForItem(item: Any): Boolean = modelClass.isInstance(item)

    abstract fun createViewHolder(parent: ViewGroup): VH

    abstract fun bindViewHolder(model: M, viewHolder: VH)

    /**
     * Whether both values stand for the same row. Equality by default; a row with an id compares
     * ids so an update is shown as a change and not as a new row.
     */
    open fun areItemsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem

    /**
     * A false answer makes the adapter rebind the row with the new model.
     */
    open fun areContentsTheSame(oldItem: M, newItem: M): Boolean = oldItem == newItem
}
