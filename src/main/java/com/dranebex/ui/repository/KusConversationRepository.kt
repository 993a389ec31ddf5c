package com.dranebex.ui.repository

import androidx.lifecycle.MutableLiveData
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.providers.KusChatProvider
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The customer's conversations as far as they are loaded, latest first as the chat service orders
 * them. It is loaded a page at a time; a refresh loads the first page again and replaces the list.
 * Its values are set on the main thread.
 */
internal class KusConversationRepository {

    val conversations = MutableLiveData<KusResult<List<KusConversation>>>()

    /**
     * Loads run one at a time, so two loads started by scrolling cannot fetch the same page or
     * count a page twice.
     */
    private val loadLock = Mutex()
    private var pagesLoaded = 0
    private var lastPageReached = false

    /**
     * With force, loads the first page again; without, the next page, unless the last page was
     * reached or nothing is loaded yet. A failed load keeps a list that is already there, so the
     * error shows only while there is nothing to list.
     */
    suspend fun fetchConversations(chatProvider: KusChatProvider, force: Boolean) = loadLock.withLock {
        // Without force, nothing loads before the first forced load, because pagesLoaded is still
        // 0.
        if (!force && (pagesLoaded == 0 || lastPageReached)) return@withLock
        val page = if (force) 1 else pagesLoaded + 1
        when (val result = chatProvider.fetchConversations(page, PAGE_SIZE)) {
            is KusResult.Success -> {
                // A forced load starts again from page 1 and drops everything loaded so far.
                val earlier = if (force) emptyList() else conversations.value?.dataOrNull.orEmpty()
                pagesLoaded = page
                // A short page ends the list. For example, pages of 20 and then 7 leave
                // pagesLoaded at 2 and lastPageReached true. A last page of exactly 20 needs one
                // more, empty load to be found.
                lastPageReached = result.data.size < PAGE_SIZE
                // A conversation that moved up between two page loads comes back on the later page.
                conversations.value = KusResult.Success((earlier + result.data).distinctBy { it.id })
            }
            is KusResult.Error -> if (conversations.value?.dataOrNull == null) {
                // The error replaces only a list that is null or failed.
                conversations.value = result
            }
        }
    }

    /**
     * Forgets the list when the customer changes (log in, log out).
     */
    fun clear() {
        pagesLoaded = 0
        lastPageReached = false
        // postValue, so clear works off the main thread too; the null arrives later.
        conversations.postValue(null)
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
