package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView

/** View binding for kus_layout_kb_search_toolbar.xml, the knowledge base root's portrait toolbar. */
internal class KusLayoutKbSearchToolbarBinding private constructor(
    val root: View,
    val teamAvatar: KusAvatarView,
    val title: TextView,
    val min: View,
    val searchBar: View,
    val searchButton: View,
) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_kb_search_toolbar, parent, attachToParent, ::bind)

        /**
         * All five ids must be in the layout, since every property here is non-null.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutKbSearchToolbarBinding(
            root,
            root.findViewById(R.id.team_avatar),
            root.findViewById(R.id.title),
            root.findViewById(R.id.min),
            root.findViewById(R.id.search_bar),
            root.findViewById(R.id.search_button),
        )
    }
}
