package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R

/** View binding for kus_layout_kb_empty.xml, the knowledge base's empty view. */
internal class KusLayoutKbEmptyBinding private constructor(
    val root: View,
    val emptyTitle: TextView,
    val emptyDescription: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_kb_empty, parent, attachToParent, ::bind)

        @JvmStatic
        fun bind(root: View) = KusLayoutKbEmptyBinding(
            root,
            root.findViewById(R.id.empty_title),
            root.findViewById(R.id.empty_description),
        )
    }
}
