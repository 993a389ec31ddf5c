package com.dranebex.ui.ui.chat

import android.Manifest
import android.content.Intent
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatSettings
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMllMessageTemplate
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusQuickReplyMessageTemplate
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.pubnub.KusPubnubMessageEventType
import com.dranebex.core.models.pubnub.asChatMessage
import com.dranebex.core.models.pubnub.asConversation
import com.dranebex.core.models.pubnub.asKusConversationMergeData
import com.dranebex.core.models.pubnub.asSatisfaction
import com.dranebex.core.models.pubnub.asTypingStatus
import com.dranebex.core.models.pubnub.getMessageEvent
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.model.KusDescribeAttributes
import com.dranebex.ui.model.KusEvent
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIAnswerFeedbackTemplate
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUITypingIndicator
import com.dranebex.ui.repository.KusChatMessageRepository
import com.dranebex.ui.repository.KusKbRepository
import com.dranebex.ui.utils.helpers.reconnectEvents
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNSignalResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What the chat list shows, in the parts the screen puts in order: the stored messages (with the
 * rows their templates add), the customer's messages not stored yet, the end of the chat with its
 * satisfaction form, and the last message's choices.
 */
internal data class KusChatUiData(
    val chatMessages: List<Any>? = null,
    val localMessages: List<KusUIChatMessage.SelfChatMessage>? = null,
    val isChatEnded: Boolean? = null,
    val satisfaction: KusUIChatSatisfaction? = null,
    val typingIndicator: KusUITypingIndicator? = null,
    val quickReply: KusQuickReply? = null,
    val conversationMergeId: String? = null,
    val conversationDeleted: Boolean? = null,
    val showBranding: Boolean? = null,
)

/**
 * The state of the button that scrolls to the bottom, and whether it notes new messages.
 */
internal data class KusScrollButtonState(val shouldShowButton: Boolean, val shouldShowNewMessageText: Boolean)

internal class KusPermissionRequest(val manifestString: String, val permissionCode: Int)

internal class KusStartIntent(val intent: Intent, val permissionCode: Int)

/**
 * Loads a conversation (or starts one with the first message sent), follows its PubNub channel,
 * sends the customer's messages, replies and ratings, and turns it all into what the chat screen
 * shows.
 */
internal class KusChatViewModel(
    private var conversationId: String?,
    private val conversationTitle: String?,
    defaultMessage: KusInitialMessage?,
    @Suppress("UNUSED_PARAMETER") describeAttributes: KusDescribeAttributes?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusChatMessageRepository,
    private val kbRepository: KusKbRepository,
    private val networkMonitor: LiveData<Boolean>,
) : ViewModel() {

    private var settings: KusChatSettings? = null
    private var messages = listOf<KusChatMessage>()
    private var satisfaction: KusSatisfaction? = null
    /**
     * Failed lookups are stored as null and are not tried again for that id. The same holds for
     * attachments.
     */
    private val users = mutableMapOf<String, KusUser?>()
    private val attachments = mutableMapOf<String, KusChatAttachment?>()

    // The customer's messages the service has not stored yet, and what each sends.
    private val localMessages = mutableListOf<KusUIChatMessage.SelfChatMessage>()
    /**
     * Keyed by local id: the body and attachment to send again on retry.
     */
    private val pending = mutableMapOf<String, Pair<String, Map<String, String>?>>()
    /**
     * The counter only goes up, so local ids never repeat while this view model lives.
     */
    private var lastLocalId = 0
    /**
     * Sends, reloads and incoming messages take this lock one at a time, so none of them replaces
     * messages that another is still changing.
     */
    private val sendLock = Mutex()
    /**
     * -1 means nothing has been marked read yet, so the next markRead reaches the service even
     * when there are no messages.
     */
    private var readMessageCount = -1
    private var typing: KusTypingStatus? = null
    private var deleted = false

    // The channel followed, the conversation's id.
    private var channel: String? = null
    /**
     * Created on the first subscribe, once the settings carry a subscribe key.
     */
    private var pubnub: PubNub? = null

    // What PubNub delivers is handled on the main thread; a message waits for a send under way.
    private val listener = object : SubscribeCallback.BaseSubscribeCallback() {
        override fun message(pubnub: PubNub, result: PNMessageResult) {
            viewModelScope.launch { sendLock.withLock { received(result) } }
        }

        override fun signal(pubnub: PubNub, result: PNSignalResult) {
            viewModelScope.launch {
                // Signals skip the lock, because they only change the typing row.
                typing = result.asTypingStatus()
                publish()
            }
        }
    }

    private val _conversation = MutableLiveData<KusResult<KusConversation>>()
    val conversation: LiveData<KusResult<KusConversation>> = _conversation

    private val _chatUiData = MutableLiveData<KusChatUiData>()

    /**
     * Also follows the changes the end-chat and satisfaction sheets make through the repository.
     * Only the screen of that conversation handles such a change.
     */
    val chatUiData: LiveData<KusChatUiData> = MediatorLiveData<KusChatUiData>().apply {
        addSource(_chatUiData) { value = it }
        addSource(chatMessageRepository.endedConversation) { event ->
            if (event.content.id == conversationId && event.markHandled()) {
                viewModelScope.launch { showConversation(event.content) }
            }
        }
        addSource(chatMessageRepository.answeredSatisfaction) { event ->
            if (event.content.id == satisfaction?.id && event.markHandled()) {
                satisfaction = event.content
                publish()
                _showSatisfactionConfirmation.value = KusEvent(Unit)
            }
        }
    }

    val showScrollButton: LiveData<KusScrollButtonState> = MutableLiveData(KusScrollButtonState(false, false))

    private val _scrollToBottomEvent = MutableLiveData<KusEvent<Boolean>>()
    val scrollToBottomEvent: LiveData<KusEvent<Boolean>> = _scrollToBottomEvent

    private val _chatEndedEvent = MutableLiveData<KusEvent<Boolean>>()
    val chatEndedEvent: LiveData<KusEvent<Boolean>> = _chatEndedEvent

    private val _conversationDeletedEvent = MutableLiveData<KusEvent<Boolean>>()
    val conversationDeletedEvent: LiveData<KusEvent<Boolean>> = _conversationDeletedEvent

    private val _requestPermissionEvent = MutableLiveData<KusEvent<KusPermissionRequest>>()
    val requestPermissionEvent: LiveData<KusEvent<KusPermissionRequest>> = _requestPermissionEvent

    private val _startIntentEvent = MutableLiveData<KusEvent<KusStartIntent>>()
    val startIntentEvent: LiveData<KusEvent<KusStartIntent>> = _startIntentEvent

    private val _showSatisfactionFeedback = MutableLiveData<KusEvent<KusUIChatSatisfaction>>()
    val showSatisfactionFeedback: LiveData<KusEvent<KusUIChatSatisfaction>> = _showSatisfactionFeedback

    private val _showSatisfactionConfirmation = MutableLiveData<KusEvent<Unit>>()
    val showSatisfactionConfirmation: LiveData<KusEvent<Unit>> = _showSatisfactionConfirmation

    private val _showOfflineErrorToast = MutableLiveData<KusEvent<Int>>()
    val showOfflineErrorToast: LiveData<KusEvent<Int>> = _showOfflineErrorToast

    private val _errorFetchingMessagesEvent = MutableLiveData<KusEvent<KusUIChatMessageError>>()
    val errorFetchingMessagesEvent: LiveData<KusEvent<KusUIChatMessageError>> = _errorFetchingMessagesEvent

    // Until a conversation is loaded or started there is no chat to end and nothing to restart.
    private val _hideNewConversationButton = MutableLiveData(true)
    val hideNewConversationButton: LiveData<Boolean> = _hideNewConversationButton

    private val _endChatButtonEnabled = MutableLiveData(false)
    val endChatButtonEnabled: LiveData<Boolean> = _endChatButtonEnabled

    private val _dranebexBranding = MutableLiveData<Boolean>()
    val dranebexBranding: LiveData<Boolean> = _dranebexBranding

    private val _offHoursImageUrl = MutableLiveData<String?>()
    val offHoursImageUrl: LiveData<String?> = _offHoursImageUrl

    private val _waitingText = MutableLiveData<String?>()
    val waitingText: LiveData<String?> = _waitingText

    private val _shouldHideWaitingLabel = MutableLiveData(true)
    val shouldHideWaitingLabel: LiveData<Boolean> = _shouldHideWaitingLabel

    private val _avatarView = MutableLiveData<KusUser?>()
    val avatarView: LiveData<KusUser?> = _avatarView

    private val _chatAvailability = MutableLiveData<KusChatAvailability>()
    val chatAvailability: LiveData<KusChatAvailability> = _chatAvailability

    val networkConnected: LiveData<Boolean> = networkMonitor

    /**
     * Fires true when the network comes back after it was lost.
     */
    val tryReconnect: LiveData<KusEvent<Boolean>> = networkMonitor.reconnectEvents()

    /**
     * The SDK always opens on the chat history, so Back returns to it.
     */
    val hideHistoryNavigation = false

    init {
        viewModelScope.launch {
            // Without an answer the chat counts as offline.
            settings = chatProvider.fetchChatSettings().dataOrNull
            val availability = chatProvider.fetchChatAvailability().dataOrNull ?: KusChatAvailability.KUS_OFFLINE
            val online = availability == KusChatAvailability.KUS_ONLINE
            _chatAvailability.value = availability
            _dranebexBranding.value = settings?.showBrandingIdentifier == true
            // The off-hours image shows only while the chat is offline.
            _offHoursImageUrl.value = settings?.offhoursImageUrl?.takeIf { !online }
            // The waiting message shows while online and the off-hours message otherwise. The
            // label hides when the chosen text is blank.
            _waitingText.value = if (online) settings?.waitingMessage else settings?.offhoursMessage
            _shouldHideWaitingLabel.value = _waitingText.value.isNullOrBlank()
            updateAvatar()
            if (conversationId != null) {
                loadConversation()
            } else {
                // A new chat has no conversation until its first message is sent; meanwhile an
                // empty list shows.
                publish()
                // The default message is sent as if it were typed, which creates the conversation.
                defaultMessage?.let { sendMessage(it.body) }
            }
        }
    }

    /**
     * Holds the send lock, so a reload does not drop a message sent meanwhile.
     */
    private suspend fun loadConversation() = sendLock.withLock {
        val id = conversationId ?: return@withLock
        val result = chatProvider.fetchConversation(id)
        // Messages are fetched only after the conversation itself has loaded.
        val page = if (result is KusResult.Success) chatProvider.fetchMessages(id) else null
        if (page !is KusResult.Success) {
            // When only the messages failed, this is still the conversation's Success.
            _conversation.value = result
            // The error shown is that of the messages if they failed, else that of the
            // conversation.
            val error = (page ?: result) as? KusResult.Error
            // A 403 is recognised only when the exception message contains " answered 403".
            val forbidden = error?.exception?.message?.contains(" answered 403") == true
            _errorFetchingMessagesEvent.value =
                KusEvent(if (forbidden) KusUIChatMessageError.AUTH_ERROR else KusUIChatMessageError.OTHER_ERROR)
            return@withLock
        }
        messages = page.data.messages
        // Reset so that the next markRead reaches the service.
        readMessageCount = -1
        loadMessageDetails()
        // result is a Success here, because the messages are fetched only after one.
        showConversation(result.dataOrNull!!)
    }

    /**
     * Shows the conversation's state: an ended one loses its input and end-chat button and gets
     * its satisfaction form.
     */
    private suspend fun showConversation(conversation: KusConversation) {
        // Subscribes only when the channel changes, so repeated state updates do not subscribe
        // again.
        conversation.id?.takeIf { it != channel }?.let { subscribe(it) }
        _conversation.value = KusResult.Success(conversation)
        // A merged conversation is closed as well, although it is not ended.
        val open = conversation.ended != true && conversation.mergedTo == null
        _chatEndedEvent.value = KusEvent(conversation.ended == true)
        _endChatButtonEnabled.value = open
        _hideNewConversationButton.value = open
        // Published before the survey fetch, so the ended state shows while the survey loads.
        publish()
        if (conversation.ended == true) {
            // A failed fetch leaves no survey form.
            satisfaction = conversation.id?.let { chatProvider.fetchSatisfaction(it).dataOrNull }
            publish()
        }
    }

    /**
     * Follows the conversation's channel instead of any other, so what happens there shows at once.
     */
    private fun subscribe(id: String) {
        // Without a subscribe key nothing is followed and channel keeps its value, so a later
        // showConversation tries again.
        val pubnub = pubnub ?: KusUiServiceLocator.providePubnub(settings?.pubnubSubscribeKey ?: return)
            .also { it.addListener(listener); pubnub = it }
        // Only one channel is followed at a time.
        pubnub.unsubscribeAll()
        channel = id
        pubnub.subscribe().channels(listOf(id)).execute()
    }

    /**
     * A merge or deletion event, else a new message (which ends the team's typing), the
     * conversation's new state or its satisfaction survey.
     */
    private suspend fun received(result: PNMessageResult) {
        val event = result.getMessageEvent()
        // eventType, else name, gives the kind of event. With neither, the payload is data whose
        // type is read below.
        when (event?.eventType ?: event?.name) {
            KusPubnubMessageEventType.MERGED -> _conversation.value?.dataOrNull?.let {
                // A merge without a target is ignored.
                it.mergedTo = result.asKusConversationMergeData()?.mergedTo ?: return
                showConversation(it)
            }
            KusPubnubMessageEventType.DELETED -> {
                deleted = true
                _endChatButtonEnabled.value = false
                publish()
                _conversationDeletedEvent.value = KusEvent(true)
            }
            // Read receipts change nothing that is shown.
            KusPubnubMessageEventType.READ -> Unit
            // A payload of any other type, or one that cannot be read, is ignored.
            null -> when (KusServiceLocator.moshi.adapter(KusObjectBaseModel::class.java).fromJson(result.message.toString())?.data?.type) {
                KusModelType.CHAT_MESSAGE -> result.asChatMessage()?.let {
                    // "out" is a team message, so the team's typing ends.
                    if (it.direction == "out") typing = null
                    add(it)
                    loadMessageDetails()
                    publish()
                }
                // The state of any other conversation is ignored.
                KusModelType.CHAT_SESSION -> result.asConversation()?.takeIf { it.id == conversationId }?.let { showConversation(it) }
                KusModelType.SATISFACTION_RESPONSE -> {
                    satisfaction = result.asSatisfaction() ?: return
                    publish()
                }
                else -> Unit
            }
        }
    }

    /**
     * A message shows once, however often it arrives.
     */
    private fun add(message: KusChatMessage) {
        // The same message can come both from the send's answer and from PubNub; the id check
        // keeps one copy.
        if (messages.none { it.id == message.id }) messages = messages + message
    }

    /**
     * Looks up the team members who sent the messages and the messages' attachments.
     */
    private suspend fun loadMessageDetails() {
        for (message in messages) {
            val userId = message.sentById
            // Only team messages need their sender looked up. Each id is fetched once, even when
            // the fetch failed.
            if (message.direction == "out" && userId != null && userId !in users) {
                users[userId] = chatProvider.fetchUser(userId).dataOrNull
            }
            message.attachmentIds.filterNotNull().filter { it !in attachments }.forEach {
                attachments[it] = chatProvider.fetchAttachment(it).dataOrNull
            }
        }
        updateAvatar()
    }

    /**
     * The toolbar shows the given title or the team member who answered last, else the team.
     */
    private fun updateAvatar() {
        // If the sender of the last team message is unknown, the team's name and icon show
        // instead.
        val agent = messages.lastOrNull { it.direction == "out" }?.sentById?.let { users[it] }
        _avatarView.value = KusUser().apply {
            displayName = conversationTitle ?: agent?.displayName ?: settings?.teamName
            avatarUrl = agent?.avatarUrl ?: settings?.teamIconUrl
        }
    }

    private fun publish() {
        val conversation = _conversation.value?.dataOrNull
        val ended = conversation?.ended == true
        // The last message's template offers its choices until the customer answers.
        val open = !ended && localMessages.isEmpty()
        val last = messages.lastOrNull()
        // Answer feedback is not a quick reply; rowsOf adds it as a row under its message.
        val quickReply = when (val template = last?.template?.takeIf { open }) {
            is KusMllMessageTemplate -> KusQuickReply(emptyList(), mllOptions = template.options)
            is KusKbDeflectMessageTemplate -> KusQuickReply(template.actions, articles = template.articles)
            is KusQuickReplyMessageTemplate -> KusQuickReply(template.actions).takeIf { template.templateType != ANSWER_FEEDBACK }
            else -> null
        }
        _chatUiData.value = KusChatUiData(
            chatMessages = messages.flatMap { rowsOf(it, open && it === last) },
            localMessages = localMessages.toList(),
            isChatEnded = ended,
            satisfaction = satisfaction?.let { KusUIChatSatisfaction(it) },
            typingIndicator = typing?.let { KusUITypingIndicator(it) },
            quickReply = quickReply,
            conversationMergeId = conversation?.mergedTo,
            conversationDeleted = deleted,
            showBranding = settings?.showBrandingIdentifier,
        )
    }

    /**
     * A message's row, followed by the articles of a KB deflection and, on the last message, the
     * answer-feedback buttons.
     */
    private fun rowsOf(message: KusChatMessage, isOpenLast: Boolean): List<Any> {
        // A message without an id gets an empty row id.
        val id = message.id.orEmpty()
        // Only the first attachment shows. One that has not loaded, or failed to load, shows
        // nothing.
        val attachment = message.attachmentIds.firstOrNull()?.let { attachments[it] }
        // "in" is the customer's message; any other direction is the team's.
        val row = if (message.direction == "in") {
            KusUIChatMessage.SelfChatMessage(id, message.body, attachment)
        } else {
            val user = message.sentById?.let { users[it] }
            KusUIChatMessage.OtherChatMessage(id, message.body, attachment, user?.displayName, user?.avatarUrl)
        }
        val template = message.template
        return listOf(row) + when {
            // Articles follow every KB deflection message, not only the last one.
            template is KusKbDeflectMessageTemplate -> template.articles
            template is KusQuickReplyMessageTemplate && template.templateType == ANSWER_FEEDBACK && isOpenLast ->
                listOf(KusUIAnswerFeedbackTemplate(id, template.actions))
            else -> emptyList()
        }
    }

    /**
     * The text that shows and the text that is sent are the same.
     */
    fun sendMessage(body: String) = send(body, body, null)

    /**
     * Sends a picked file; its name shows until the service has stored it.
     */
    fun sendAttachment(name: String, contentType: String, bytes: ByteArray) = send(
        name, "", mapOf("name" to name, "contentType" to contentType, "data" to Base64.encodeToString(bytes, Base64.NO_WRAP))
    )

    /**
     * The message shows at once as local. Offline it fails at once; else it is sent (starting
     * the conversation with the first message), in the order the customer sent them.
     */
    private fun send(shown: String, body: String, attachment: Map<String, String>?) {
        // Pre-increment, so local ids start at "local-1".
        val local = KusUIChatMessage.SelfChatMessage("local-${++lastLocalId}", shown, isLocal = true)
        localMessages += local
        pending[local.id] = Pair(body, attachment)
        publish()
        _scrollToBottomEvent.value = KusEvent(true)
        // Only a known false counts as offline. While the network state is still unknown, the send
        // is tried.
        if (networkMonitor.value == false) {
            // The failed message keeps its pending entry, so a retry can send it.
            fail(local)
            _showOfflineErrorToast.value = KusEvent(R.string.kus_offline)
            return
        }
        viewModelScope.launch {
            sendLock.withLock {
                // The first message creates the conversation. Later sends wait for the lock, find
                // conversationId set and reuse it, so only one conversation is created.
                val id = conversationId ?: chatProvider.createConversation().dataOrNull?.also {
                    conversationId = it.id
                    showConversation(it)
                }?.id
                val sent = id?.let { chatProvider.sendMessage(it, body, attachment).dataOrNull }
                // A failed create or send marks the message failed and keeps its pending entry for
                // a retry.
                if (sent == null) {
                    fail(local)
                    return@withLock
                }
                // The local row goes and the stored message takes its place in the same publish.
                localMessages.remove(local)
                pending.remove(local.id)
                add(sent)
                loadMessageDetails()
                publish()
            }
        }
    }

    private fun fail(local: KusUIChatMessage.SelfChatMessage) {
        val index = localMessages.indexOf(local)
        // A message that was already retried and removed is left alone.
        if (index >= 0) localMessages[index] = local.copy(isFailed = true)
        publish()
    }

    fun retryMessage(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
        // Only a message that is still pending can be retried. It comes back as a new local
        // message at the end of the list, with a new id.
        val (body, attachment) = pending.remove(tempChatMessage.id) ?: return
        localMessages.removeAll { it.id == tempChatMessage.id }
        send(tempChatMessage.body.orEmpty(), body, attachment)
    }

    fun sendQuickReply(action: KusMessageAction) = reply(action.displayText)

    fun answerFeedbackClicked(action: KusMessageAction) = reply(action.displayText)

    /**
     * The follow-up to a KB deflection is the customer's reply; the articles were offered with it.
     */
    fun kbDeflectFollowupClicked(action: KusMessageAction, @Suppress("UNUSED_PARAMETER") articles: List<KusKbArticle>?) =
        reply(action.displayText)

    fun mllOptionSelected(selection: KusMllSelection) = reply(selection.displayName)

    fun kObjectSelected(action: KusKObjectAction) = reply(action.displayText)

    private fun reply(text: String?) {
        // A blank choice sends nothing.
        if (!text.isNullOrBlank()) sendMessage(text)
    }

    fun visitKbArticle(article: KusKbArticle) = kbRepository.visitArticle(article)

    fun submitSatisfactionRating(rating: Int, satisfaction: KusUIChatSatisfaction) {
        // A survey without an id cannot be rated.
        val id = satisfaction.originalCsat.id ?: return
        viewModelScope.launch {
            // A failed rating changes nothing that is shown.
            val rated = chatProvider.submitSatisfactionResponse(id, rating, null).dataOrNull ?: return@launch
            this@KusChatViewModel.satisfaction = rated
            publish()
            val shown = KusUIChatSatisfaction(rated)
            // With a follow-up question the answer sheet opens; without one, the thanks sheet
            // opens.
            if (shown.hasFollowupQuestion) {
                _showSatisfactionFeedback.value = KusEvent(shown)
            } else {
                _showSatisfactionConfirmation.value = KusEvent(Unit)
            }
        }
    }

    /**
     * The chat input's attach button: the file picker opens once reading files is allowed.
     */
    fun attachFileClicked(permissionGranted: Boolean) {
        if (permissionGranted) {
            // The picker offers files of any type that can be opened as a stream.
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
            _startIntentEvent.value = KusEvent(KusStartIntent(pick, PICK_FILE_CODE))
        } else {
            _requestPermissionEvent.value =
                KusEvent(KusPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE, PICK_FILE_CODE))
        }
    }

    /**
     * Loads the conversation again, or the given one (the one this was merged into).
     */
    fun retryFetchConversation(conversationId: String? = null) {
        // A null id keeps the current conversation.
        conversationId?.let { this.conversationId = it }
        // The old conversation's survey and typing state must not show on the one that loads.
        satisfaction = null
        typing = null
        viewModelScope.launch { loadConversation() }
    }

    /**
     * Marks the conversation read at the service when messages came since the last time, or
     * always with forceNetworkMark.
     */
    fun markRead(forceNetworkMark: Boolean = false) {
        val id = conversationId ?: return
        // For example, with 12 messages marked and still 12 there, no call is made; at 13, the
        // conversation is marked read and 13 is stored.
        if (!forceNetworkMark && readMessageCount == messages.size) return
        readMessageCount = messages.size
        viewModelScope.launch { chatProvider.markRead(id) }
    }

    /**
     * The screen goes, and stops following the conversation's channel.
     */
    fun onDestroy() {
        KusLog.kusLogDebug("Chat screen of conversation $conversationId destroyed")
        // The client is destroyed as well; a later subscribe would create a new one.
        pubnub?.run { unsubscribeAll(); destroy() }
        pubnub = null
    }

    companion object {
        /**
         * Used for both the permission request and the file picker. Results that carry any other
         * code are ignored.
         */
        const val PICK_FILE_CODE = 4201
        private const val ANSWER_FEEDBACK = "answer_feedback"
    }
}

internal class KusChatViewModelFactory(
    private val conversationId: String?,
    private val conversationTitle: String?,
    private val defaultMessage: KusInitialMessage?,
    private val describeAttributes: KusDescribeAttributes?,
    private val chatProvider: KusChatProvider,
    private val chatMessageRepository: KusChatMessageRepository,
    private val kbRepository: KusKbRepository,
    private val networkMonitor: LiveData<Boolean>,
) : ViewModelProvider.Factory {
    /**
     * Builds a KusChatViewModel whatever modelClass asks for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = KusChatViewModel(
        conversationId, conversationTitle, defaultMessage, describeAttributes,
        chatProvider, chatMessageRepository, kbRepository, networkMonitor
    ) as T
}
