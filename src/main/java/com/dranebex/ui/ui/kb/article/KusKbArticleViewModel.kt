package com.dranebex.ui.ui.kb.article

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import kotlinx.coroutines.launch

/**
 * Loads one knowledge base article from the chat service.
 */
internal class KusKbArticleViewModel(
    private val articleId: String?,
    private val kbProvider: KusKbProvider,
) : ViewModel() {

    private val _article = MutableLiveData<KusResult<KusKbArticle>>()
    val article: LiveData<KusResult<KusKbArticle>> = _article

    init {
        // Loading on creation means a retained view model is not refetched when the fragment's
        // view is recreated.
        fetchArticle()
    }

    /**
     * Without an id there is no article to ask for, which shows as a failed load.
     */
    fun fetchArticle() {
        viewModelScope.launch {
            // Each call, including a retry, replaces the last result, and the observer then
            // redraws the screen.
            _article.value = articleId?.let { kbProvider.fetchArticle(it) }
                ?: KusResult.Error(IllegalArgumentException("No article id"))
        }
    }
}

internal class KusKbArticleViewModelFactory(
    private val articleId: String?,
    private val kbProvider: KusKbProvider,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusKbArticleViewModel(articleId, kbProvider) as T
}
