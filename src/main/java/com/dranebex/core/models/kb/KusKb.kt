package com.dranebex.core.models.kb

class KusKbArticle {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var articleId: String? = null
    var knowledgeBaseId: String? = null
    /**
     * Empty, not null, when absent. published reads as false when absent.
     */
    var title: String = ""
    var metaDescription: String? = null
    var body: String? = null
    var published: Boolean = false
}

/**
 * A knowledge-base category. categoryPositions and positions order its subcategories and
 * articles; the adapter fills subcategories and articles from the included list.
 */
class KusKbCategory {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var title: String? = null
    var description: String? = null
    var disabled: Boolean? = null
    var deleted: Boolean? = null
    var published: Boolean? = null
    /**
     * Both lists default to empty and may hold null entries.
     */
    var categoryPositions: List<String?> = emptyList()
    var positions: List<String?> = emptyList()
    @Transient
    var subcategories: List<KusKbCategory> = emptyList()
    @Transient
    var articles: List<KusKbArticle> = emptyList()
}

class KusKnowledgeBaseConfig {
    var name: String? = null
    var defaultLang: String? = null
}
