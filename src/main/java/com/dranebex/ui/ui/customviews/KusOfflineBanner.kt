package com.dranebex.ui.ui.customviews

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusLayoutOfflineBannerBinding

/**
 * The "you are offline" row a list shows above its items.
 */
internal class KusOfflineBannerItem

internal class KusOfflineBannerView :
    KusItemView<KusOfflineBannerItem, KusOfflineBannerView.ViewHolder>(KusOfflineBannerItem::class.java) {

    /**
     * The binding is not kept because the banner's text is fixed and nothing is bound.
     */
    class ViewHolder(binding: KusLayoutOfflineBannerBinding) : RecyclerView.ViewHolder(binding.root)

    override fun createViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(KusLayoutOfflineBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun bindViewHolder(model: KusOfflineBannerItem, viewHolder: ViewHolder) = Unit

    // A new banner item is made on every update; any two stand for the same row.
    override fun areItemsTheSame(oldItem: KusOfflineBannerItem, newItem: KusOfflineBannerItem) = true

    /**
     * The banner's content never changes, so an update never rebinds it.
     */
    override fun areContentsTheSame(oldItem: KusOfflineBannerItem, newItem: KusOfflineBannerItem) = true
}
