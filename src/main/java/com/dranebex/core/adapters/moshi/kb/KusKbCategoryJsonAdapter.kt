/*
 * Decodes a category envelope into KusKbCategory and fills its subcategories and articles from the
 * included models. Included categories are kept only when disabled and deleted are false and
 * published is true, and they are keyed by model id. Included articles are kept only when
 * published, and they are keyed by articleId. The category's own categoryPositions and positions
 * lists then pick and order them. A document without data is decoded whole as a bare category, as
 * in the article adapter.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.core.utils.log.KusRemoteLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusKbCategoryJsonAdapter {
  @FromJson
  fun fromJson(
    jsonReader: JsonReader,
    kusKbCategoryAdapter: JsonAdapter<KusKbCategory>,
    kusKbArticleJsonAdapter: JsonAdapter<KusKbArticle>,
    kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
    jsonObjectAdapter: JsonAdapter<Any>
  ): KusKbCategory? {
    val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
    val kusCategoryObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
    val kusModel = kusCategoryObjectBaseModel?.data
    return if (kusModel == null) {
      kusKbCategoryAdapter.fromJson(rawJson)
    } else {
      if (kusModel.type == KusModelType.KB_CATEGORY) {
          kusKbCategoryAdapter.fromJsonValue(kusModel.attributes)?.apply {
              id = kusModel.id
              this.rawJson = rawJson
              val subcategories = mutableListOf<KusKbCategory>()
              val articles = mutableListOf<KusKbArticle>()
              // The maps let the position lists look entries up by id; a later included model with
              // the same id replaces an earlier one.
              val subcategoriesMap = mutableMapOf<String?, KusKbCategory>()
              val articlesMap = mutableMapOf<String?, KusKbArticle>()
              kusCategoryObjectBaseModel.included?.forEach { model ->
                  when (model.type) {
                      KusModelType.KB_CATEGORY -> {
                          // Each flag is compared against a literal boolean, so a null disabled,
                          // deleted or published flag excludes the subcategory.
                          kusKbCategoryAdapter.fromJsonValue(model.attributes)?.let { kusCat ->
                              if (kusCat.disabled == false && kusCat.deleted == false && kusCat.published == true) {
                                  kusCat.id = model.id
                                  subcategoriesMap[kusCat.id] = kusCat
                              }
                          }
                      }
                      KusModelType.KB_ARTICLE -> {
                          kusKbArticleJsonAdapter.fromJsonValue(model.attributes)?.let { kusArticle ->
                              if (kusArticle.published) {
                                  kusArticle.id = model.id
                                  // Articles are keyed by articleId, not by model id, so an
                                  // article with a null articleId is never listed, and positions
                                  // must hold articleId values.
                                  kusArticle.articleId?.let { id -> articlesMap[id] = kusArticle }
                              }
                          }
                      }
                      else -> Unit
                  }
              }
              // Keep only the included items listed in the positions, in that order
              this.categoryPositions.forEach { categoryId ->
                  subcategoriesMap[categoryId]?.let { subcategory ->
                      subcategories.add(subcategory)
                  }
              }
              // Example: positions [a2, a1, a9] with published articles a1 and a2 gives [a2, a1].
              // a9 is skipped because it is missing, and an id repeated in positions adds the same
              // article twice.
              this.positions.forEach { articleId ->
                  articlesMap[articleId]?.let { article -> articles.add(article) }
              }
              this.subcategories = subcategories
              this.articles = articles
          }
      } else {
        KusRemoteLog.logError(
            this::class.toString(), "Expected Document type is: category. Returned Document type" +
            " is: ${kusModel.type}")
        KusLog.kusLogError("Error in conversion of KusKbCategory object. Expected Document type " +
            "is: category. Returned Document type is: ${kusModel.type}")
        null
      }
    }
  }
}
