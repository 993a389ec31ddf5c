package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R

/** View binding for kus_item_kb_category.xml, one category row of the knowledge base. */
internal class KusItemKbCategoryBinding private constructor(
    val root: View,
    val title: TextView,
    val description: TextView,
) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_item_kb_category, parent, attachToParent, ::bind)

        /**
         * Both ids must be in the layout, since the title and description properties are non-null.
         */
        @JvmStatic
        fun bind(root: View) = KusItemKbCategoryBinding(
            root,
            root.findViewById(R.id.title),
            root.findViewById(R.id.description),
        )
    }
}
