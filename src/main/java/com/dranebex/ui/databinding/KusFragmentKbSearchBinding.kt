package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.ui.R

/** View binding for kus_fragment_kb_search.xml, the knowledge base search. */
internal class KusFragmentKbSearchBinding private constructor(
    val root: View,
    val toolbar: Toolbar,
    val searchQuery: EditText,
    val rvSearchResults: RecyclerView,
    val noResults: TextView,
) {
    companion object {
        /**
         * Inflates kus_fragment_kb_search and binds it; the root is added to parent only when
         * attachToParent is true.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_fragment_kb_search, parent, attachToParent, ::bind)

        /**
         * All four views are required, and a missing id makes bind throw.
         */
        @JvmStatic
        fun bind(root: View) = KusFragmentKbSearchBinding(
            root,
            root.findViewById(R.id.toolbar),
            root.findViewById(R.id.search_query),
            root.findViewById(R.id.rv_search_results),
            root.findViewById(R.id.no_results),
        )
    }
}
