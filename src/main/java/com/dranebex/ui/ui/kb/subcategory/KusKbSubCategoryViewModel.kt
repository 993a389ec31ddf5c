package com.dranebex.ui.ui.kb.subcategory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.utils.extensions.combine
import com.dranebex.ui.utils.helpers.reconnectEvents
import kotlinx.coroutines.launch

/**
 * Loads one knowledge base category (its description, published subcategories and articles) and
 * turns it and the network state into what the category screen shows.
 */
internal class KusKbSubCategoryViewModel(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    chatProvider: KusChatProvider,
    networkLiveData: LiveData<Boolean>,
) : ViewModel() {

    private val _subCategoriesUiData = MutableLiveData<SubCategoryUiData>()
    val subCategoriesUiData: LiveData<SubCategoryUiData> = _subCategoriesUiData

    /**
     * True when the category has neither subcategories nor articles.
     */
    val noResult: LiveData<Boolean> = Transformations.map(_subCategoriesUiData) {
        // Null lists count as empty. Nothing is emitted before the first successful fetch, so
        // noResult stays unset rather than true until then.
        it.subCategories.isNullOrEmpty() && it.articles.isNullOrEmpty()
    }

    /**
     * Starts false, so a fetch that hasn't finished yet is not reported as an error.
     */
    private val fetchFailed = MutableLiveData(false)

    /**
     * True while the device is offline or the last fetch of the category failed.
     */
    val networkError: LiveData<Boolean> =
        fetchFailed.combine(networkLiveData) { failed, connected -> failed || !connected }

    val networkConnected: LiveData<Boolean> = networkLiveData

    /**
     * Fires true when the network comes back after it was lost.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkLiveData.reconnectEvents()

    private val chatSettings = MutableLiveData<KusResult<KusChatSettings>>()

    /**
     * Stays unset until the settings fetch returns. An error result counts as no branding.
     */
    val dranebexBranding: LiveData<Boolean> =
        Transformations.map(chatSettings) { it.dataOrNull?.showBrandingIdentifier == true }

    init {
        // Runs in its own coroutine, so the category fetch neither waits for the settings nor
        // depends on them.
        viewModelScope.launch { chatSettings.value = chatProvider.fetchChatSettings() }
        fetchCategoryById()
    }

    /**
     * Each call starts a new fetch without cancelling one still running, so whichever finishes
     * last sets the state.
     */
    fun fetchCategoryById() {
        viewModelScope.launch {
            val result = kbProvider.fetchCategory(categoryId)
            // Any result that is not an error resets this, so a successful retry clears the error
            // shown.
            fetchFailed.value = result is KusResult.Error
            // On failure the data already shown is kept rather than cleared.
            result.dataOrNull?.let {
                _subCategoriesUiData.value = SubCategoryUiData(it.title, it.description, it.articles, it.subcategories)
            }
        }
    }
}

internal class KusKbSubCategoryViewModelFactory(
    private val categoryId: String,
    private val kbProvider: KusKbProvider,
    private val chatProvider: KusChatProvider,
    private val networkLiveData: LiveData<Boolean>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusKbSubCategoryViewModel(categoryId, kbProvider, chatProvider, networkLiveData) as T
}
