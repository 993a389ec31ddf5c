package com.dranebex.ui.repository

import com.dranebex.core.models.kb.KusKbArticle

/**
 * The knowledge-base articles the customer opened from the chat, oldest first.
 */
internal class KusKbRepository {

    val visitedArticles = mutableListOf<KusKbArticle>()

    fun visitArticle(article: KusKbArticle) {
        // An article opened twice is listed twice.
        visitedArticles += article
    }
}
