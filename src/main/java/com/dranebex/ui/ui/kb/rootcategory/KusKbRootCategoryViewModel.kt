package com.dranebex.ui.ui.kb.rootcategory

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.R
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Loads the knowledge base root (its categories and featured articles) and the team's chat
 * settings for the toolbar, and follows the network: when it comes back the root is fetched again.
 */
internal class KusKbRootCategoryViewModel(
    private val kbProvider: KusKbProvider,
    chatProvider: KusChatProvider,
    private val networkLiveData: LiveData<Boolean>,
) : ViewModel() {

    private val _chatSettings = MutableLiveData<KusResult<KusChatSettings>>()
    val chatSettings: LiveData<KusResult<KusChatSettings>> = _chatSettings

    /**
     * The root's categories (first) and featured articles (second).
     */
    private val _pageResults = MutableLiveData<Pair<List<KusKbCategory>?, List<KusKbArticle>?>>()
    val pageResults: LiveData<Pair<List<KusKbCategory>?, List<KusKbArticle>?>> = _pageResults

    /**
     * Starting as connected means only a change from offline to online counts as a reconnect. A
     * first report of online does not refetch.
     */
    private val connected = MutableStateFlow(true)
    val networkConnected: StateFlow<Boolean> = connected

    private val fetchFailed = MutableStateFlow(false)

    /**
     * True while the device is offline or the last fetch of the root failed.
     */
    val networkError: Flow<Boolean> = combine(connected, fetchFailed) { isConnected, failed -> !isConnected || failed }

    private val networkObserver = Observer<Boolean> { isConnected ->
        val reconnected = !connected.value && isConnected
        connected.value = isConnected
        if (reconnected) fetchRootCategory()
    }

    init {
        // observeForever is bound to no lifecycle, so the observer stays until onCleared removes
        // it. A value LiveData already holds is delivered at once.
        networkLiveData.observeForever(networkObserver)
        viewModelScope.launch { _chatSettings.value = chatProvider.fetchChatSettings() }
        fetchRootCategory()
    }

    fun fetchRootCategory() {
        viewModelScope.launch {
            val result = kbProvider.fetchRootCategory()
            // A success clears an earlier failure, which hides the no-network view.
            fetchFailed.value = result is KusResult.Error
            // A failed fetch leaves the last page shown.
            result.dataOrNull?.let { _pageResults.value = Pair(it.subcategories, it.articles) }
        }
    }

    override fun onCleared() {
        // Needed because an observeForever observer is never removed by a lifecycle. Without this,
        // networkLiveData keeps referring to the cleared view model.
        networkLiveData.removeObserver(networkObserver)
    }
}

internal class KusKbViewModelFactory(
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    private val networkLiveData: LiveData<Boolean>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusKbRootCategoryViewModel(kbProvider, chatProvider, networkLiveData) as T
}

/**
 * Shows the root's offline banner while the device is offline and its no-network view while the
 * view model reports a network error. It runs until the calling coroutine is cancelled, that is
 * while the fragment's view is started. The views are found by id, as the binding is the
 * fragment's own.
 */
internal suspend fun collectRootCategoryState(fragment: KusKbRootCategoryFragment) = coroutineScope {
    // requireView throws when the fragment has no view, so this must run only while the view
    // exists.
    val view = fragment.requireView()
    // The banner flow is collected in a child coroutine so both flows are followed at once. Each
    // collect runs until cancellation.
    launch {
        fragment.viewModel.networkConnected.collect { connected ->
            view.findViewById<View>(R.id.offline_banner).apply { if (connected) remove() else show() }
        }
    }
    fragment.viewModel.networkError.collect { error ->
        view.findViewById<View>(R.id.no_network_view).apply { if (error) show() else remove() }
    }
}

/**
 * The data of a result that may not have arrived yet.
 */
internal fun <T> KusResult<T>?.getDataOrNull(): T? = this?.dataOrNull
