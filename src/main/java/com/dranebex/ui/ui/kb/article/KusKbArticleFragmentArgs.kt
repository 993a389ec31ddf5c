package com.dranebex.ui.ui.kb.article

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * The KB article destination's arguments (Safe Args). The knowledge base screens pass only the
 * article id; the chat's KB deflection passes the knowledge base id too.
 */
internal data class KusKbArticleFragmentArgs(
    val articleId: String?,
    val knowledgeBaseId: String? = null,
) : NavArgs {
    /**
     * A missing key reads as null. Bundle.getString also returns null for a stored value that is
     * not a String.
     */
    companion object {
        // navArgs() finds this static method by reflection.
        @JvmStatic
        fun fromBundle(bundle: Bundle) = KusKbArticleFragmentArgs(
            bundle.getString("articleId"),
            bundle.getString("knowledgeBaseId"),
        )
    }
}
