package com.dranebex.ui.repository

import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.model.KusEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Changes that the chat's sheets make to a conversation (ending it, answering its satisfaction
 * survey). The sheet is gone before the service answers, so the call runs here and the chat
 * screen learns the outcome from these LiveData. Their values are set on the main thread.
 */
internal class KusChatMessageRepository {

    /**
     * MainScope runs on the main thread, which is why the LiveData below can be set through value.
     * Nothing here cancels this scope.
     */
    private val scope = MainScope()

    /**
     * Each chat view model takes only the events of its own conversation and marks them handled.
     */
    val endedConversation = MutableLiveData<KusEvent<KusConversation>>()

    val answeredSatisfaction = MutableLiveData<KusEvent<KusSatisfaction>>()

    fun endConversation(chatProvider: KusChatProvider, conversationId: String) {
        scope.launch {
            // A failed call sets nothing, so the chat keeps the state it already shows.
            chatProvider.endConversation(conversationId).dataOrNull?.let { endedConversation.value = KusEvent(it) }
        }
    }

    fun answerSatisfaction(chatProvider: KusChatProvider, satisfactionId: String, answer: String) {
        scope.launch {
            chatProvider.submitSatisfactionResponse(satisfactionId, null, answer).dataOrNull?.let {
                answeredSatisfaction.value = KusEvent(it)
            }
        }
    }
}
