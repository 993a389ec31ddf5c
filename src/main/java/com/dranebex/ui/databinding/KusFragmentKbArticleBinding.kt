package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dranebex.ui.R

/** View binding for kus_fragment_kb_article.xml, one knowledge base article. */
internal class KusFragmentKbArticleBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val title: TextView,
    val body: TextView,
    val noNetworkView: KusLayoutNoNetworkBinding,
) {
    companion object {
        /**
         * Inflates kus_fragment_kb_article and binds it; the root is added to parent only when
         * attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_kb_article, parent, attachToParent, ::bind)

        /**
         * All views are required; no_network_view is an included layout with its own binding.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentKbArticleBinding(
            root,
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.title),
            root.findViewById(R.id.body),
            KusLayoutNoNetworkBinding.bind(root.findViewById(R.id.no_network_view)),
        )
    }
}
