/*
 * Shows one support chat conversation and turns user actions on it into view-model calls or
 * navigation. onCreateView builds KusChatViewModel from the navigation arguments and
 * service-locator dependencies, and onViewCreated wires the toolbar, input view, list and
 * observers; both depend on viewModel and binding already being set. Each chatUiData emission is
 * flattened into one ordered list of mixed item types and submitted to KusAdapter, whose item
 * views report clicks back through the listener objects held as fields. One-shot view-model events
 * go through KusEventObserver. A multi-level-list choice made in a bottom sheet comes back through
 * the saved state of this screen's back stack entry.
 */
package com.dranebex.ui.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentChatBinding
import com.dranebex.ui.model.AnswerFeedbackClickListener
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIAnswerFeedbackTemplate
import com.dranebex.ui.model.KusUIChatDeletedEvent
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageError
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.ui.chat.itemview.KbDeflectClickListener
import com.dranebex.ui.ui.chat.itemview.KusAnswerFeedbackItemView
import com.dranebex.ui.ui.chat.itemview.KusChatDeletedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatEndedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatEventItemView
import com.dranebex.ui.ui.chat.itemview.KusChatMergedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatSatisfactionItemView
import com.dranebex.ui.ui.chat.itemview.KusKbDeflectItemView
import com.dranebex.ui.ui.chat.itemview.KusOpenMergedConversationClickListener
import com.dranebex.ui.ui.chat.itemview.KusOpenNewConversationClickListener
import com.dranebex.ui.ui.chat.itemview.KusOtherChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusQuickReplyItemView
import com.dranebex.ui.ui.chat.itemview.KusSelfChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusTypingIndicatorItemView
import com.dranebex.ui.ui.customviews.KusBlankItem
import com.dranebex.ui.ui.customviews.KusBlankItemView
import com.dranebex.ui.utils.extensions.showToast
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showRetrySnackBar
import com.dranebex.ui.utils.extensions.showSnackbar

/**
 * The view model is created in onCreateView, and the binding exists only between onCreateView and
 * onDestroyView. Code that reaches binding or viewModel outside those windows fails; only
 * onDestroy guards against an unset viewModel.
 */
internal class KusChatFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. The binding getter throws a
     * NullPointerException when called outside that window, so listeners and observers that touch
     * binding must only run while the view exists.
     */
    private var _binding: KusFragmentChatBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: KusAdapter
    private lateinit var viewModel: KusChatViewModel
    private lateinit var viewModelFactory: KusChatViewModelFactory
    /**
     * Becomes null when the fragment has no arguments, for example one created by
     * openConversation. In that case the view model receives null for all four values and
     * RetryListener receives a null conversation id.
     */
    private var safeArgs: KusChatFragmentArgs? = null

    /**
     * One instance is shared by the self and other message item views, so a click is handled the
     * same way whichever side sent the message.
     */
    private val chatMessageItemClickListener = object : ChatMessageItemListener {
        override fun onImageClicked(imageUrl: String?) {
            // Only acts when the conversation LiveData holds loaded data. Before that, or after a
            // load error, the click is ignored. A navigation failure, such as no NavController or
            // no matching action from the current destination, is logged instead of crashing.
            viewModel.conversation.value?.dataOrNull?.let { conversation ->
                try {
                    val directions = KusChatFragmentDirections.actionShowLargeImageviewer(
                        conversation.id,
                        imageUrl ?: ""
                    )
                    findNavController().navigate(directions)
                } catch (e: Exception) {
                    KusLog.kusLogInfo("Error while navigating to large image viewer", e)
                }
            }
        }

        override fun onAttachmentClicked(chatMessage: KusUIChatMessage) {
            val attachment = chatMessage.attachment
            // uri and attachment.link hold the same string. The typed intent is always built, and
            // queryIntentActivities with MATCH_DEFAULT_ONLY checks whether any installed activity
            // can view that data and content type.
            attachment?.link?.let { uri ->
                var intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(attachment.link), attachment.contentType)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent, getString(R.string.kus_open_with))
                // Assigning flags replaces the chooser's own flags with NEW_TASK. The
                // read-permission flag stays on the wrapped intent.
                chooser.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val packageManager = requireContext().packageManager
                val activities: MutableList<ResolveInfo> =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                val isIntentSafe: Boolean = activities.isNotEmpty()
                // The URL is opened with ACTION_VIEW and no type only when no app views this data
                // and type and the link starts with "https". Otherwise the chooser is started even
                // if it has no targets.
                val finalIntent: Intent = if (!isIntentSafe && uri.startsWith("https")) {
                    // Example: an https attachment whose content type no app accepts is re-sent
                    // without a type, so any app that accepts that URI can take it.
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(attachment.link))
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent
                } else {
                    chooser
                }
                startActivity(finalIntent)
            }
        }

        // Passes the temporary self message shown in the retry state, so the view model knows
        // which unsent message to resend.
        override fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage) {
            viewModel.retryMessage(tempChatMessage)
        }

        // The text is used both as the clip label and as the clip content. A null ClipboardManager
        // throws a NullPointerException.
        override fun onTextLongClicked(text: String?) {
            val clipboard = ContextCompat.getSystemService(
                binding.root.context,
                ClipboardManager::class.java
            )!!
            val clip = ClipData.newPlainText(text, text)
            clipboard.setPrimaryClip(clip)
            binding.root.showSnackbar(getString(R.string.kus_text_copied))
        }
    }

    /**
     * A rating tap is submitted directly. Changing feedback opens the response sheet with the
     * item's isLocked value, whereas the automatic prompt in setupObservers always passes false.
     */
    private val satisfactionRatingItemListener: SatisfactionRatingItemListener =
        object : SatisfactionRatingItemListener {
            override fun onRatingClicked(
                rating: Int,
                satisfaction: KusUIChatSatisfaction
            ) {
                viewModel.submitSatisfactionRating(
                    rating,
                    satisfaction
                )
            }

            override fun changeFeedbackClicked(
                satisfaction: KusUIChatSatisfaction,
                isLocked: Boolean
            ) {
                openSatisfactionFeedback(satisfaction, isLocked)
            }
        }

    private val answerFeedbackClickListener: AnswerFeedbackClickListener =
        object : AnswerFeedbackClickListener {
            // Only the action reaches the view model; the template data is not used here.
            override fun answerFeedbackSelected(
                action: KusMessageAction,
                data: KusUIAnswerFeedbackTemplate
            ) {
                viewModel.answerFeedbackClicked(action)
            }
        }

    private val quickReplyClickListener: QuickReplyClickListener =
        object : QuickReplyClickListener {
            override fun chipSelected(action: KusMessageAction) {
                viewModel.sendQuickReply(action)
            }

            override fun kbChipSelected(
                action: KusMessageAction,
                data: KusQuickReply
            ) {
                // The articles carried by the tapped quick reply item are passed along with the
                // action, so the view model gets them from the item rather than looking them up.
                viewModel.kbDeflectFollowupClicked(action, data.articles)
            }

            override fun mllChipSelected(
                action: KusMLLChild,
                data: KusQuickReply
            ) {
                // A node with children opens the bottom sheet for that node, and the final choice
                // returns later through the "mllSelection" saved-state key read in
                // setupMllObserver. A node whose children list is null or empty is a leaf and is
                // sent at once as a selection built from its id and display name.
                if (!action.children.isNullOrEmpty()) {
                    findNavController().navigate(
                        KusChatFragmentDirections.showMLLBottomSheet(action)
                    )
                } else {
                    viewModel.mllOptionSelected(
                        KusMllSelection(
                            id = action.id,
                            displayName = action.displayName
                        )
                    )
                }
            }

            override fun kObjectActionSelected(action: KusKObjectAction) {
                viewModel.kObjectSelected(action)
            }
        }

    private val kbDeflectClickListener = object : KbDeflectClickListener {
        // The visit is always recorded first. Navigation then happens only when articleId is
        // non-null, so an article without an id is recorded but not opened.
        override fun kbDeflectArticleClicked(data: KusKbArticle) {
            viewModel.visitKbArticle(data)

            data.articleId?.let { articleId ->
                findNavController().navigate(
                    KusChatFragmentDirections.showKbDeflectArticle(articleId, data.knowledgeBaseId)
                )
            }
        }
    }

    private val openMergedConversationClickListener =
        object : KusOpenMergedConversationClickListener {
            // A merged conversation opens by refetching in this same fragment with the merge
            // target's id, not by navigating.
            override fun openMergedConversation(conversationId: String) {
                viewModel.retryFetchConversation(conversationId)
            }
        }

    private val openNewConversationClickListener: KusOpenNewConversationClickListener =
        object : KusOpenNewConversationClickListener {
            // Replaces this fragment with a new, argument-less chat fragment, the same path used
            // by the new-conversation button.
            override fun openNewConversation() {
                openConversation()
            }
        }

    /**
     * Creates the view model and inflates the layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Retrieving Arguments from KusChatFragmentArgs
        safeArgs = try {
            // navArgs is lazy, and reading value forces it. It throws IllegalStateException when
            // the fragment has no arguments bundle. That case becomes a null safeArgs instead of a
            // crash, which lets openConversation create this fragment without arguments.
            this.navArgs<KusChatFragmentArgs>().value
        } catch (e: IllegalStateException) {
            null
        }

        val conversationId = safeArgs?.conversationId
        val describeAttributes = safeArgs?.describeAttributes
        val conversationTitle = safeArgs?.conversationTitle
        val defaultMessage = safeArgs?.defaultMessage

        val chatProvider = KusUiServiceLocator.chatProvider()
        val chatMessageRepository = KusUiServiceLocator.provideChatMessageRepository()
        val kbRepository = KusUiServiceLocator.provideKbRepository()
        // The network LiveData built here is observed later through viewModel.networkConnected to
        // toggle the offline banner.
        val networkMonitor = KusUiServiceLocator.provideNetworkLiveData(requireContext())

        viewModelFactory =
            KusChatViewModelFactory(
                conversationId,
                conversationTitle,
                defaultMessage,
                describeAttributes,
                chatProvider,
                chatMessageRepository,
                kbRepository,
                networkMonitor
            )

        // Scoped to this fragment, so an existing view model instance is reused across
        // configuration changes and the factory's arguments only matter the first time.
        viewModel =
            ViewModelProvider(this, viewModelFactory).get(KusChatViewModel::class.java)

        _binding = KusFragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Set up the UI and attach viewModel to views
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters. initView must run before the chatUiData observer calls enable or disable
        // on the input view. setupRecyclerView must assign the lateinit adapter before any
        // observer reads adapter.itemCount.
        setupAppbar()
        binding.inputView.initView(viewModel, viewLifecycleOwner)
        setupRecyclerView()
        setupObservers()
        // The layout contains a swipe-refresh container, but its pull gesture stays off for this
        // screen.
        binding.chatSwiperefresh.isEnabled = false

        // The button's text switches between new-conversation and leave-a-message according to
        // availability, but both cases replace the fragment the same way.
        binding.btnNewConversation.setOnClickListener {
            this.onDestroy()
            openConversation()
        }

        binding.scrollButton.setOnClickListener {
            // Scrolls toward the end of the current list. The button's visibility is driven by the
            // showScrollButton observer.
            binding.rvChat.smoothScrollToPosition(adapter.itemCount)
        }

        setupMllObserver()
    }

    private fun setupObservers() {
        // Items are assembled in a fixed order. Example: three server messages, one local message,
        // an ended chat with a satisfaction survey, no typing indicator and no quick reply give a
        // leading blank, 3 messages, 1 local, the ended event, the satisfaction item and a
        // trailing blank, which is 8 items, with input enabled.
        viewModel.chatUiData.observe(
            viewLifecycleOwner,
            { chat ->
                val items = mutableListOf<Any>()
                // Add a blank item ahead of the messages when there are any
                if (!chat.chatMessages.isNullOrEmpty()) {
                    // The leading blank depends only on server messages. A chat with only local
                    // messages gets no leading blank, though it still gets the trailing one.
                    items.add(KusBlankItem())
                }
                // Add external messages
                chat.chatMessages?.let { items.addAll(it) }

                // Add local messages
                chat.localMessages?.let { items.addAll(it) }

                // Add any actions
                if (chat.isChatEnded != null) {
                    // isChatEnded is a nullable Boolean. Both null and false add no ended event
                    // and no satisfaction item, so satisfaction only appears after an ended chat.
                    if (chat.isChatEnded == true) {
                        items.add(KusUIChatEndedEvent())

                        // Add satisfaction view
                        if (chat.satisfaction != null) {
                            items.add(chat.satisfaction!!)
                        }
                    }
                }

                if (chat.typingIndicator != null) {
                    // Only the started status is shown. Any other status leaves the indicator out,
                    // so it disappears on the next emission.
                    if (chat.typingIndicator?.status == KusTypingStatus.USER_TYPING_STARTED) {
                        items.add(chat.typingIndicator!!)
                    }
                }
                // Check quickReply after chat ended so that it shows after satisfaction
                if (chat.quickReply != null) {
                    items.add(chat.quickReply!!)
                    // hide the text-input view
                    binding.inputView.disableInputView()
                } else {
                    // show the text-input view
                    binding.inputView.enableInputView()
                }

                // Check if the chat is merged or deleted
                if (chat.conversationMergeId != null) {
                    // chat is merged. Add event and disable input view
                    items.add(KusUIChatMergedEvent(chat.conversationMergeId))
                    //hide the text-input view
                    binding.inputView.disableInputView()
                }

                // The merge and deletion checks come after the quick-reply check, so their
                // disableInputView calls override the enableInputView call made when there is no
                // quick reply. Within one emission, the last call wins.
                if (chat.conversationDeleted == true) {
                    // chat is deleted. Add event and disable input view
                    items.add(KusUIChatDeletedEvent())
                    //hide the text-input view
                    binding.inputView.disableInputView()
                }

                if (!items.isNullOrEmpty()) {
                    // If last item is feedback and branding is hidden, scroll on load
                    // so that its buttons are visible
                    if (items.last() is KusUIAnswerFeedbackTemplate && chat.showBranding == false) {
                        // This runs before submitList, so adapter.itemCount is still the previous
                        // list's size. In this case no trailing blank is added.
                        binding.rvChat.smoothScrollToPosition(adapter.itemCount + 1)
                    } else {
                        // Add an empty view to the end of the list
                        items.add(KusBlankItem())
                    }
                }

                adapter.submitList(items)

                // Fragment.isVisible requires the fragment to be added, not hidden, and its view
                // attached and visible. Otherwise marking read waits for the scroll listener or
                // onPause.
                if (isVisible) {
                    viewModel.markRead()
                }

                // The scroll listener is replaced every time chatUiData emits, so one listener
                // calls markRead when the list reaches the bottom.
                binding.rvChat.clearOnScrollListeners()
                binding.rvChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Mark messages read once the list is scrolled to the bottom
                        if (!recyclerView.canScrollVertically(1)) {
                            viewModel.markRead()
                        }
                    }
                })
            }
        )

        viewModel.showScrollButton.observe(viewLifecycleOwner) { showButton ->
            if (showButton.shouldShowButton) {
                // There are two forms: the new-messages label with small end padding for the text,
                // or no text and no padding.
                if (showButton.shouldShowNewMessageText) {
                    binding.scrollButton.text = getString(R.string.kus_new_messages)
                    binding.scrollButton.setPadding(
                        0, 0,
                        resources.getDimensionPixelSize(R.dimen.kus_padding_small), 0
                    )
                } else {
                    binding.scrollButton.text = null
                    binding.scrollButton.setPadding(0, 0, 0, 0)
                }
                binding.scrollButton.show()
            } else {
                binding.scrollButton.remove()
            }
        }

        viewModel.scrollToBottomEvent.observe(
            viewLifecycleOwner,
            KusEventObserver { shouldScroll ->
                if (shouldScroll && binding.scrollButton.visibility == View.VISIBLE) {
                    binding.rvChat.smoothScrollToPosition(adapter.itemCount + 1)
                }
            }
        )

        viewModel.chatEndedEvent.observe(
            viewLifecycleOwner,
            KusEventObserver { isChatEnded ->
                if (isChatEnded) {
                    // This removes or shows the whole input view, separately from the enable and
                    // disable calls made per chatUiData emission. The ended and deleted events
                    // toggle the same view, and the later event wins.
                    binding.inputView.remove()
                } else {
                    binding.inputView.show()
                }
            }
        )

        viewModel.conversationDeletedEvent.observe(
            viewLifecycleOwner,
            KusEventObserver { isConversationDeleted ->
                if (isConversationDeleted) {
                    binding.inputView.remove()
                } else {
                    binding.inputView.show()
                }
            }
        )

        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hideBtn ->
            if (hideBtn) {
                binding.newConversationBtnLayout.remove()
            } else {
                binding.newConversationBtnLayout.show()
            }
        }

        viewModel.requestPermissionEvent.observe(
            viewLifecycleOwner,
            KusEventObserver {
                // permissionCode becomes the request code. onRequestPermissionsResult forwards the
                // answer to the input view with that code so it can match its own request.
                requestPermissions(arrayOf(it.manifestString), it.permissionCode)
            }
        )

        viewModel.startIntentEvent.observe(
            viewLifecycleOwner,
            KusEventObserver {
                // The result comes back through onActivityResult, which passes it to the input
                // view with the same code.
                startActivityForResult(it.intent, it.permissionCode)
            }
        )

        viewModel.dranebexBranding.observe(
            viewLifecycleOwner,
            { showBranding ->
                if (showBranding) {
                    binding.dranebexWatermark.show()
                } else {
                    binding.dranebexWatermark.remove()
                }
            }
        )

        // The automatic prompt never opens the sheet locked. A locked sheet only comes from the
        // satisfaction item's change-feedback click.
        viewModel.showSatisfactionFeedback.observe(viewLifecycleOwner, KusEventObserver {
            openSatisfactionFeedback(it, false)
        })

        viewModel.showSatisfactionConfirmation.observe(viewLifecycleOwner, KusEventObserver {
            showSatisfactionSubmittedConfirmation()
        })

        viewModel.showOfflineErrorToast.observe(viewLifecycleOwner, KusEventObserver {
            // The event carries a string resource id. context is null-checked because the fragment
            // may be detached when the event is delivered.
            context?.showToast(resources.getString(it))
        })

        viewModel.offHoursImageUrl.observe(
            viewLifecycleOwner,
            {
                // A null or blank URL leaves whatever image was loaded before in place.
                if (!it.isNullOrBlank()) {
                    Glide.with(binding.root).load(it).into(binding.offlineImage)
                }
            }
        )

        viewModel.networkConnected.observe(
            viewLifecycleOwner,
            {
                // The banner is hidden while connected and shown while disconnected.
                if (it) binding.offlineBanner.root.remove()
                else binding.offlineBanner.root.show()
            }
        )

        viewModel.tryReconnect.observe(
            viewLifecycleOwner, KusEventObserver { attempt ->
                if (attempt) {
                    // Refetches with no id argument, unlike RetryListener, which passes the id the
                    // fragment opened with.
                    viewModel.retryFetchConversation()
                }
            }
        )

        viewModel.errorFetchingMessagesEvent.observe(viewLifecycleOwner, KusEventObserver {
            when (it) {
                // An authorization failure gets a plain snackbar with the status code appended and
                // no retry action. Other failures get a retry button bound to the starting
                // conversation id.
                KusUIChatMessageError.AUTH_ERROR -> {
                    binding.root.showSnackbar(
                        "${resources.getString(R.string.kus_error_loading_chat_messages)} (403)"
                    )
                }
                KusUIChatMessageError.OTHER_ERROR -> {
                    binding.root.showRetrySnackBar(
                        resources.getString(R.string.kus_error_loading_chat_messages),
                        RetryListener(viewModel, safeArgs?.conversationId)
                    )
                }
                else -> {
                    // no-op
                }
            }
        })
    }

    private fun setupAppbar() {
        // Two back modes exist. With history navigation hidden, back finishes the whole activity,
        // using a callback tied to the view lifecycle. Otherwise the toolbar follows the
        // NavController and shows up navigation on non-start destinations.
        binding.kusChatAppBarLayout.background = null
        val toolbar = binding.chatAppBar

        if (viewModel.hideHistoryNavigation) {
            requireActivity().onBackPressedDispatcher.addCallback(
                viewLifecycleOwner,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        requireActivity().finish()
                    }
                }
            )
        } else {
            val navController = findNavController()
            // Building from the graph makes its start destination the only top-level one. The
            // fallback listener returns false, so a failed navigateUp does nothing further.
            val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
                .setOpenableLayout(null) // No drawer or side nav.
                .setFallbackOnNavigateUpListener { false }
                .build()

            toolbar.chatToolbar.setupWithNavController(navController, appBarConfiguration)
        }

        viewModel.endChatButtonEnabled.observe(
            viewLifecycleOwner,
            {
                if (it) toolbar.endChat.show()
                else toolbar.endChat.remove()
            }
        )
        viewModel.avatarView.observe(
            viewLifecycleOwner,
            { kusUser ->
                toolbar.chatTeamAvatar.apply {
                    // The same user supplies the avatar and the title. A null user clears the
                    // title text.
                    setAvatarView(kusUser?.displayName, kusUser?.avatarUrl)
                }
                toolbar.chatTitle.text = kusUser?.displayName
            }
        )

        viewModel.chatAvailability.observe(
            viewLifecycleOwner,
            { status ->
                if (status != KusChatAvailability.KUS_ONLINE) {
                    binding.offlineImage.show()
                    binding.btnNewConversation.text = getString(R.string.kus_leave_a_message)
                } else {
                    binding.offlineImage.remove()
                    binding.btnNewConversation.text =
                        getString(R.string.kus_new_conversation)
                }
            }
        )
        viewModel.waitingText.observe(
            viewLifecycleOwner,
            {
                // Blank waiting text keeps the previous label instead of clearing it. Hiding the
                // label is controlled separately by shouldHideWaitingLabel.
                if (it.isNullOrBlank()) return@observe
                toolbar.chatWaiting.text = it
            }
        )
        viewModel.shouldHideWaitingLabel.observe(
            viewLifecycleOwner,
            {
                if (it) toolbar.chatWaiting.remove()
                else toolbar.chatWaiting.show()
            }
        )

        toolbar.chatMin.setOnClickListener {
            // Minimizing closes the hosting activity rather than popping the back stack.
            requireActivity().finish()
            binding.root.hideKeyboard()
        }

        toolbar.endChat.setOnClickListener {
            val conversation = viewModel.conversation.value
            // End chat opens only for a successfully loaded conversation. Taps while it is loading
            // or failed are ignored.
            if (conversation is KusResult.Success) {
                try {
                    val directions = KusChatFragmentDirections.showEndChatBottomSheet(conversation.data.id)
                    findNavController().navigate(directions)
                } catch (e: Exception) {
                    KusLog.kusLogInfo("Error while navigating to end chat bottom sheet", e)
                }
            }
        }
    }

    private fun setupRecyclerView(): KusAdapter {
        // There is one item view per item type that setupObservers can put in the list, including
        // blanks, events, satisfaction, quick replies, feedback and knowledge-base deflection.
        // Each item view receives the listener field for its clicks.
        adapter =
            KusAdapter.createInstance(
                KusSelfChatMessageItemView(chatMessageItemClickListener),
                KusOtherChatMessageItemView(chatMessageItemClickListener, viewLifecycleOwner),
                KusChatEventItemView(),
                KusChatEndedItemView(),
                KusChatDeletedItemView(listener = openNewConversationClickListener),
                KusChatMergedItemView(listener = openMergedConversationClickListener),
                KusTypingIndicatorItemView(),
                KusBlankItemView(),
                KusChatSatisfactionItemView(satisfactionRatingItemListener),
                KusQuickReplyItemView(quickReplyClickListener),
                KusAnswerFeedbackItemView(answerFeedbackClickListener),
                KusKbDeflectItemView(kbDeflectClickListener)
            )
        binding.rvChat.adapter = adapter
        // A null item animator turns off RecyclerView change animations, so items replaced by each
        // submitted list do not animate.
        binding.rvChat.itemAnimator = null
        return adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy can run when onCreateView never did, in which case viewModel is still unset.
        // The check keeps viewModel.onDestroy from throwing.
        if (::viewModel.isInitialized) {
            viewModel.onDestroy()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen forces a network read mark, covering messages seen without reaching
        // the bottom of the list.
        viewModel.markRead(forceNetworkMark = true)
    }

    /**
     * Cleans up the bindings.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The keyboard is hidden while binding still exists, because hideKeyboard needs the root
        // view.
        binding.root.hideKeyboard()
        _binding = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both result callbacks use binding, so they rely on the view still existing when the
        // result arrives.
        binding.inputView.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        binding.inputView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun openSatisfactionFeedback(satisfaction: KusUIChatSatisfaction, isLocked: Boolean) {
        try {
            // Only a satisfaction item with a follow-up question opens the response sheet,
            // receiving originalCsat and the lock flag. Otherwise a debug entry is logged.
            if (satisfaction.hasFollowupQuestion) {
                val directions =
                    KusChatFragmentDirections.showCsatResponseBottomSheet(
                        satisfaction.originalCsat,
                        isLocked
                    )
                findNavController().navigate(directions)
            } else {
                // this shouldn't happen
                KusLog.kusLogDebug(
                    "Error opening satisfaction feedback, question cannot be null"
                )
            }
        } catch (e: Exception) {
            KusLog.kusLogInfo("Error while navigating to satisfaction response bottom sheet", e)
        }
    }

    private fun showSatisfactionSubmittedConfirmation() {
        try {
            // Navigation errors are logged rather than thrown, as in the other bottom-sheet
            // helpers.
            val directions = KusChatFragmentDirections.showCsatconfirmation()
            findNavController().navigate(directions)
        } catch (e: Exception) {
            KusLog.kusLogInfo("Error while navigating to satisfaction confirmation bottom sheet", e)
        }
    }

    private fun setupMllObserver() {
        val navController = findNavController()
        // getBackStackEntry throws when the chat destination is not on the back stack. The entry
        // then becomes null, and no observer is attached for multi-level-list selections.
        val navBackStackEntry = try {
            navController.getBackStackEntry(R.id.kus_chat_screen_dest)
        } catch (_: Exception) {
            null
        }

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (navBackStackEntry != null &&
                    navBackStackEntry.savedStateHandle.contains("mllSelection")
                ) {
                    navBackStackEntry.savedStateHandle.get<KusMllSelection>("mllSelection")?.let {
                        viewModel.mllOptionSelected(it)
                    }
                    navBackStackEntry.savedStateHandle.remove<KusMllSelection>("mllSelection")
                }
            }
        }

        navBackStackEntry?.lifecycle?.addObserver(observer)

        // The back stack entry can outlive this view. Removing the observer when the view is
        // destroyed stops a recreated view from adding a second observer that delivers selections
        // twice.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                navBackStackEntry?.lifecycle?.removeObserver(observer)
            }
        })
    }

    private fun openConversation() {
        try {
            // This bypasses the NavController and swaps fragments in the nav host container
            // directly. The new fragment has no arguments, so its view model starts with a null
            // conversation id.
            val manager = parentFragmentManager
            val transaction = manager.beginTransaction()
            val fragment = KusChatFragment()
            transaction.replace(R.id.nav_host_fragment_container, fragment)
            transaction.commit()
        } catch (e: Exception) {
            KusLog.kusLogInfo("Error while navigating to new conversation", e)
        }
    }

    /**
     * Holds the view model and the conversation id captured when the error snackbar is shown. A
     * tap refetches that conversation, or calls with null when the fragment had no arguments.
     */
    class RetryListener(
        val viewModel: KusChatViewModel,
        val conversationId: String?
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            viewModel.retryFetchConversation(conversationId)
        }
    }
}
