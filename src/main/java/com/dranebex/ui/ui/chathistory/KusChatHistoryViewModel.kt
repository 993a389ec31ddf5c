package com.dranebex.ui.ui.chathistory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.repository.KusConversationRepository
import com.dranebex.ui.utils.extensions.combine
import com.dranebex.ui.utils.helpers.reconnectEvents
import kotlinx.coroutines.launch

/**
 * What the chat history shows: the list rows and whether the offline banner sits above them.
 */
internal data class KusChatHistoryUiData(
    val conversations: List<Any>?,
    val showOfflineBanner: Boolean?,
)

/**
 * Loads the chat settings, the chat's availability and the customer's conversations (a page at a
 * time, through the conversation repository) and turns them into what the chat history shows.
 */
internal class KusChatHistoryViewModel(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusConversationRepository,
    networkLiveData: LiveData<Boolean>,
) : ViewModel() {

    private val _chatSettings = MutableLiveData<KusResult<KusChatSettings>>()
    val chatSettings: LiveData<KusResult<KusChatSettings>> = _chatSettings

    private val _chatAvailability = MutableLiveData<KusChatAvailability>()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability

    private val _swipeRefreshValue = MutableLiveData(false)
    val swipeRefreshValue: LiveData<Boolean> = _swipeRefreshValue

    private val _openConversationWithId = MutableLiveData<KusEvent<String?>>()
    val openConversationWithId: LiveData<KusEvent<String?>> = _openConversationWithId

    /**
     * The repository's list without the null it holds after the customer changed, until the list
     * of the new customer arrives.
     */
    private val conversations = MediatorLiveData<KusResult<List<KusConversation>>>().apply {
        // Skipping null keeps the previous list until the new customer's list arrives. Nothing is
        // emitted before the first non-null result.
        addSource(conversationRepository.conversations) { result -> result?.let { value = it } }
    }

    /**
     * The rows follow the list and the network; the offline banner shows while the device is
     * offline.
     */
    val historyUiData: LiveData<KusChatHistoryUiData> =
        conversations.combine(networkLiveData) { result, connected ->
            val settings = _chatSettings.value?.dataOrNull
            // The settings are read, not observed, so the rows change only when the list or the
            // network does. For this reason init loads the settings before the first page.
            // Conversations without an id get no row.
            KusChatHistoryUiData(
                result.dataOrNull?.mapNotNull { it.asUiConversation(settings) },
                !connected
            )
        }

    /**
     * True (with the off-hours image when the chat is not online) once the history is known to
     * be empty.
     */
    val emptyChatHistory: LiveData<Pair<Boolean, String?>> = Transformations.map(conversations) { result ->
        val offline = _chatAvailability.value != KusChatAvailability.KUS_ONLINE
        // Example: an empty list while offline gives (true, offhoursImageUrl), and while online
        // gives (true, null). Availability not yet known counts as offline. A failed load gives
        // false.
        Pair(
            result.dataOrNull?.isEmpty() == true,
            _chatSettings.value?.dataOrNull?.offhoursImageUrl?.takeIf { offline }
        )
    }

    /**
     * The list loading failed and there is nothing to show.
     */
    val networkError: LiveData<Boolean> = Transformations.map(conversations) { it is KusResult.Error }

    /**
     * The bottom button shows only beside a list; an empty history has its own button. Neither
     * shows while the team has chat turned off.
     */
    val hideNewConversationButton: LiveData<Boolean> =
        conversations.combine(_chatAvailability) { result, availability ->
            result.dataOrNull.isNullOrEmpty() || availability == KusChatAvailability.KUS_NONE
        }

    /**
     * The empty view's own button hides only while chat is turned off (KUS_NONE). An offline chat
     * still shows it.
     */
    val hideNewConversationButtonInEmptyView: LiveData<Boolean> =
        Transformations.map(_chatAvailability) { it == KusChatAvailability.KUS_NONE }

    /**
     * Outside business hours the off-hours message greets the customer.
     */
    val greetingText: LiveData<String?> =
        _chatSettings.combine(_chatAvailability) { result, availability ->
            val settings = result.dataOrNull
            if (availability == KusChatAvailability.KUS_ONLINE) settings?.greeting else settings?.offhoursMessage
        }

    /**
     * The expected wait, only while someone can answer.
     */
    val waitingText: LiveData<String?> =
        _chatSettings.combine(_chatAvailability) { result, availability ->
            result.dataOrNull?.waitingMessage?.takeIf { availability == KusChatAvailability.KUS_ONLINE }
        }

    /**
     * Branding shows only when the settings loaded and their flag is true. A failed or pending
     * load hides it.
     */
    val dranebexBranding: LiveData<Boolean> =
        Transformations.map(_chatSettings) { it.dataOrNull?.showBrandingIdentifier == true }

    /**
     * Fires true when the network comes back after it was lost.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkLiveData.reconnectEvents()

    /**
     * The push (or caller) that asked to open a conversation; it is opened once, not again on
     * every return to this screen.
     */
    private var openedFrom: Pair<Int, String>? = null

    init {
        // The spinner shows from the start, before the settings load. The forced first page turns
        // it off.
        _swipeRefreshValue.value = true
        viewModelScope.launch {
            // The settings and the availability come first, so the first rows already carry the
            // team's name and an empty history its off-hours image. Without an answer the chat
            // counts as offline.
            _chatSettings.value = chatProvider.fetchChatSettings()
            _chatAvailability.value =
                chatProvider.fetchChatAvailability().dataOrNull ?: KusChatAvailability.KUS_OFFLINE
            // A forced load, so this is the first page.
            loadConversations(true)
        }
    }

    /**
     * force loads the first page again (pull to refresh, retry, reconnect); without it the next
     * page is loaded, if there is one.
     */
    fun fetchConversations(force: Boolean) {
        // The load is tied to the view model and is cancelled when the view model is cleared.
        viewModelScope.launch { loadConversations(force) }
    }

    private suspend fun loadConversations(force: Boolean) {
        // Only a forced load shows the refresh spinner. Loading a next page leaves the spinner as
        // it is.
        if (force) _swipeRefreshValue.value = true
        conversationRepository.fetchConversations(chatProvider, force)
        if (force) _swipeRefreshValue.value = false
    }

    /**
     * Opens the conversation a push or the host app named; "-1" names none.
     */
    fun openChat(pushNotificationId: Int, conversationId: String) {
        val request = Pair(pushNotificationId, conversationId)
        // Example: push 7 for "abc" opens it once, and the same pair again is ignored. Push 8 for
        // "abc" opens it again. openedFrom lives as long as the view model, so returning to the
        // screen does not reopen.
        if (conversationId == "-1" || request == openedFrom) return
        openedFrom = request
        _openConversationWithId.value = KusEvent(conversationId)
    }

    private fun KusConversation.asUiConversation(settings: KusChatSettings?): KusUIConversation? {
        // A conversation without an id cannot be opened, so it gets no row.
        val conversationId = id ?: return null
        return KusUIConversation(conversationId, settings?.teamName, settings?.teamIconUrl, preview)
    }
}

internal class KusChatHistoryViewModelFactory(
    private val chatProvider: KusChatProvider,
    private val conversationRepository: KusConversationRepository,
    private val networkLiveData: LiveData<Boolean>,
) : ViewModelProvider.Factory {
    /**
     * modelClass is not checked: this factory always makes a KusChatHistoryViewModel, so it suits
     * only that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        KusChatHistoryViewModel(chatProvider, conversationRepository, networkLiveData) as T
}
