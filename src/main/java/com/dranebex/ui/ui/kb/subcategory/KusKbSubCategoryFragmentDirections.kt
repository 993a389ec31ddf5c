package com.dranebex.ui.ui.kb.subcategory

import androidx.core.os.bundleOf
import androidx.navigation.NavDirections
import com.dranebex.ui.R
import com.dranebex.ui.ui.kb.KusKbDirection

/**
 * The knowledge base category screen's actions (Safe Args).
 */
internal class KusKbSubCategoryFragmentDirections private constructor() {
    companion object {
        /**
         * The key must stay "categoryId", the name KusKbSubCategoryFragmentArgs.fromBundle reads.
         * A null id arrives there as "invalid_page".
         */
        fun actionFromSubCategoryToSubCategory(categoryId: String?): NavDirections =
            KusKbDirection(R.id.action_from_sub_category_to_sub_category, bundleOf("categoryId" to categoryId))

        fun actionFromSubCategoryToArticle(articleId: String?): NavDirections =
            KusKbDirection(R.id.action_from_sub_category_to_article, bundleOf("articleId" to articleId))

        fun actionFromSubCategoryToSearch(): NavDirections = KusKbDirection(R.id.action_from_sub_category_to_search)
    }
}
