package com.dranebex.ui.ui.kb.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.providers.KusKbProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Searches the knowledge base's articles. A failed search shows as no results.
 */
internal class KusKbSearchViewModel(private val kbProvider: KusKbProvider) : ViewModel() {

    private val _results = MutableLiveData<List<KusKbArticle>>()
    val results: LiveData<List<KusKbArticle>> = _results

    private var searchJob: Job? = null

    /**
     * Each new term cancels the search still running for the previous one, so the results always
     * belong to the last term. A blank term clears them.
     */
    fun search(term: String) {
        // Cancelled before the blank check, so clearing also stops a running search that would
        // otherwise overwrite the empty list when it finishes.
        searchJob?.cancel()
        if (term.isBlank()) {
            _results.value = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            // An error result carries no data, so a failed search shows as an empty list.
            // Surrounding spaces are trimmed before the query is sent.
            _results.value = kbProvider.searchArticles(term.trim()).dataOrNull.orEmpty()
        }
    }
}

internal class KusKbSearchViewModelFactory(private val kbProvider: KusKbProvider) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = KusKbSearchViewModel(kbProvider) as T
}
