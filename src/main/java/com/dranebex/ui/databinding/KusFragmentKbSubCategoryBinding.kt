package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R

/** View binding for kus_fragment_kb_sub_category.xml, one knowledge base category. */
internal class KusFragmentKbSubCategoryBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val offlineBanner: KusLayoutOfflineBannerBinding,
    val rvSubCategories: RecyclerView,
    val emptySearchView: KusLayoutKbEmptyBinding,
    val noNetworkView: KusLayoutNoNetworkBinding,
    val dranebexWatermark: View,
) {
    companion object {
        /**
         * Inflates kus_fragment_kb_sub_category and binds it; the root is added to parent only
         * when attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_kb_sub_category, parent, attachToParent, ::bind)

        /**
         * All views are required. offline_banner, empty_search_view and no_network_view are
         * included layouts with their own bindings.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentKbSubCategoryBinding(
            root,
            root.findViewById(R.id.toolbar),
            KusLayoutOfflineBannerBinding.bind(root.findViewById(R.id.offline_banner)),
            root.findViewById(R.id.rv_sub_categories),
            KusLayoutKbEmptyBinding.bind(root.findViewById(R.id.empty_search_view)),
            KusLayoutNoNetworkBinding.bind(root.findViewById(R.id.no_network_view)),
            root.findViewById(R.id.dranebex_watermark),
        )
    }
}
