package com.dranebex.core.providers

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import com.squareup.moshi.Types
import java.net.URLEncoder

/**
 * The knowledge base side of the chat service. Every call suspends until the service answers and
 * never throws: a failure comes back as KusResult.Error.
 */
class KusKbProvider internal constructor(private val http: KusHttpClient) {
    suspend fun fetchKnowledgeBaseConfig(): KusResult<KusKnowledgeBaseConfig> =
        http.call("GET", "/kb/config", KusKnowledgeBaseConfig::class.java)

    /**
     * The root category: its subcategories are the top-level categories and its articles the
     * featured ones.
     */
    suspend fun fetchRootCategory(): KusResult<KusKbCategory> = fetchCategory("root")

    /**
     * A category with its published subcategories and articles.
     */
    suspend fun fetchCategory(categoryId: String): KusResult<KusKbCategory> =
        http.call("GET", "/kb/categories/$categoryId", KusKbCategory::class.java)

    /**
     * The id goes into the path as given, without encoding.
     */
    suspend fun fetchArticle(articleId: String): KusResult<KusKbArticle> =
        http.call("GET", "/kb/articles/$articleId", KusKbArticle::class.java)

    /**
     * URLEncoder keeps spaces and "&" inside the query value. For example, "reset & go" becomes
     * "reset+%26+go". The parameterized type is needed because a List class alone loses its
     * element type for Moshi.
     */
    suspend fun searchArticles(term: String): KusResult<List<KusKbArticle>> =
        http.call(
            "GET",
            "/kb/search?term=" + URLEncoder.encode(term, "UTF-8"),
            Types.newParameterizedType(List::class.java, KusKbArticle::class.java)
        )
}
