package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R

/**
 * View binding for kus_fragment_kb_root_category.xml. The portrait layout has searchToolbar and
 * the landscape one toolbar, so both are nullable.
 */
internal class KusFragmentKbRootCategoryBinding private constructor(
    val root: View,
    val searchToolbar: KusLayoutKbSearchToolbarBinding?,
    val toolbar: Toolbar?,
    val rvKbCategories: RecyclerView,
    val noNetworkView: KusLayoutNoNetworkBinding,
) {
    companion object {
        /**
         * Inflates kus_fragment_kb_root_category and binds it; the root is added to parent only
         * when attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_kb_root_category, parent, attachToParent, ::bind)

        /**
         * Both toolbars are read as nullable, and the search toolbar binding is made only when its
         * view exists. The list and no-network view are required.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentKbRootCategoryBinding(
            root,
            root.findViewById<View>(R.id.search_toolbar)?.let { KusLayoutKbSearchToolbarBinding.bind(it) },
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.rv_kb_categories),
            KusLayoutNoNetworkBinding.bind(root.findViewById(R.id.no_network_view)),
        )
    }
}
