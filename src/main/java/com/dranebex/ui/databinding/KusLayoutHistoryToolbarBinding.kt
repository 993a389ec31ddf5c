package com.dranebex.ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dranebex.ui.R
import com.dranebex.ui.ui.customviews.KusAvatarView

/**
 * View binding for kus_layout_history_toolbar.xml. Its views are nullable because a layout
 * variant may leave them out.
 */
internal class KusLayoutHistoryToolbarBinding private constructor(
    val root: View,
    val teamAvatar: KusAvatarView?,
    val greeting: TextView?,
    val waiting: TextView?,
) {
    /**
     * JvmStatic makes inflate and bind static methods, so Java callers can use them too.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            inflateBinding(inflater, R.layout.kus_layout_history_toolbar, parent, attachToParent, ::bind)

        /**
         * findViewById gives null for an id that the inflated variant lacks, so callers check each
         * of these views before use.
         */
        @JvmStatic
        fun bind(root: View) = KusLayoutHistoryToolbarBinding(
            root,
            root.findViewById(R.id.team_avatar),
            root.findViewById(R.id.greeting),
            root.findViewById(R.id.waiting),
        )
    }
}
