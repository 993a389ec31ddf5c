package com.dranebex.ui.ui.kb.rootcategory

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dranebex.ui.R
import com.dranebex.ui.ui.kb.KusKbDirection

/**
 * The knowledge base root's actions (Safe Args).
 */
internal class KusKbRootCategoryFragmentDirections private constructor() {
    companion object {
        /**
         * A null categoryId is put in the bundle as null.
         */
        fun actionFromCategoryToSubCategory(categoryId: String?): NavDirections =
            KusKbDirection(R.id.action_from_category_to_sub_category, bundleOf("categoryId" to categoryId))

        /**
         * The key must match the "articleId" that KusKbArticleFragmentArgs reads.
         */
        fun actionFromCategoryToArticle(articleId: String): NavDirections =
            KusKbDirection(R.id.action_from_category_to_article, bundleOf("articleId" to articleId))

        /**
         * Search takes no arguments, so it carries an empty bundle.
         */
        fun actionFromCategoryToSearch(): NavDirections = KusKbDirection(R.id.action_from_category_to_search)
    }
}
