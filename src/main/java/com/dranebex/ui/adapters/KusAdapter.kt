package com.dranebex.ui.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * The one RecyclerView adapter of the SDK. It holds a list of any models and hands each row to the
 * first item view whose model class matches it; the position of that item view is the row's view
 * type.
 */
internal class KusAdapter private constructor(
    private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>
) : ListAdapter<Any, RecyclerView.ViewHolder>(KusDiffCallback(itemViews)) {

    companion object {
        /**
         * The unchecked cast holds because an item view is only handed models that matched its
         * model class in isForItem.
         */
        @Suppress("UNCHECKED_CAST")
        fun createInstance(vararg itemViews: KusItemView<*, *>): KusAdapter =
            KusAdapter(itemViews.map { it as KusItemView<Any, RecyclerView.ViewHolder> })
    }

    /**
     * The first matching item view wins, so one for a subclass must come before one for its
     * superclass.
     */
    override fun getItemViewType(position: Int): Int = viewTypeOf(itemViews, getItem(position))

    /**
     * viewType is an index into itemViews, as getItemViewType returned it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        itemViews[viewType].createViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's own view type picks the item view that created it.
        itemViews[holder.itemViewType].bindViewHolder(getItem(position), holder)
    }

    private class KusDiffCallback(
        private val itemViews: List<KusItemView<Any, RecyclerView.ViewHolder>>
    ) : DiffUtil.ItemCallback<Any>() {
        override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
            // Items of different view types are never the same row. This check comes first so each
            // item view only compares models of its own class.
            val viewType = viewTypeOf(itemViews, oldItem)
            return viewType == viewTypeOf(itemViews, newItem) &&
                itemViews[viewType].areItemsTheSame(oldItem, newItem)
        }

        /**
         * DiffUtil asks this only after areItemsTheSame returned true, so both items share a view
         * type.
         */
        override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean =
            itemViews[viewTypeOf(itemViews, oldItem)].areContentsTheSame(oldItem, newItem)
    }
}

/**
 * A model that no item view shows is a programming error, so it fails loudly.
 */
private fun viewTypeOf(itemViews: List<KusItemView<Any, *>>, item: Any): Int {
    // Also guards an empty itemViews list, where every lookup fails.
    val viewType = itemViews.indexOfFirst { it.isForItem(item) }
    check(viewType != -1) { "No item view for ${item::class.java.name}" }
    return viewType
}
