/*
 * Shows a user's past chat conversations and sends them into a single conversation. The fragment
 * inflates a view binding, sets up a RecyclerView adapter and observes many LiveData values from
 * KusChatHistoryViewModel, turning each value into a visibility or text change. On every resume it
 * passes the push-notification extras from the hosting activity's intent to the view model. The
 * view model answers through openConversationWithId. That event, a click on a list item and the
 * two new-conversation buttons all end in openChat, which navigates with Safe Args directions. The
 * binding exists only between onCreateView and onDestroyView, where the adapter observer is
 * unregistered before the binding is cleared.
 */
package com.dranebex.ui.ui.chathistory

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentChatHistoryBinding
import com.dranebex.ui.model.KusDescribeAttributes
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.ui.customviews.KusOfflineBannerItem
import com.dranebex.ui.ui.customviews.KusOfflineBannerView
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusChatHistoryFragment : Fragment() {

    private var _binding: KusFragmentChatHistoryBinding? = null
    /**
     * Non-null view of _binding that throws if read before onCreateView or after onDestroyView, so
     * it must only be used while the view exists.
     */
    private val binding: KusFragmentChatHistoryBinding
        get() = _binding!!

    private val navController: NavController
        get() = findNavController()
    /**
     * Carries an optional default message, description and title, which are applied only when a
     * conversation opens through the view model's openConversationWithId event.
     */
    private val safeArgs: KusChatHistoryFragmentArgs by navArgs()

    /**
     * The factory runs on first access and calls requireContext, so the first read must happen
     * while the fragment is attached, as it does in onViewCreated.
     */
    private val viewModel: KusChatHistoryViewModel by viewModels {
        KusChatHistoryViewModelFactory(
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideConversationRepository(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext()),
        )
    }

    /**
     * Assigned in setupRecyclerView and unregistered in onDestroyView, so the observer's reference
     * to binding does not outlive the view.
     */
    private lateinit var dataChangeObserver: AdapterDataObserver

    /**************************************************************************************************
     * FRAGMENT LIFECYCLE METHODS
     **************************************************************************************************/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = KusFragmentChatHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        binding.root.hideKeyboard()
        // When an extra is missing, -1 and "-1" are passed unchanged, and the view model decides
        // what to open.
        val extras = requireActivity().intent.extras
        viewModel.openChat(
            extras?.getInt("pushNotificationId", -1) ?: -1,
            extras?.getString("openConversationWithId") ?: "-1"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This event carries the conversation id together with the safe-args extras. Clicks on
        // list items pass only the id.
        viewModel.openConversationWithId.observe(viewLifecycleOwner, KusEventObserver { id ->
            KusLog.kusLogDebug("Opening conversation with id $id")
            openChat(
                id,
                safeArgs.openNewConversationWithDefaultMessage,
                safeArgs.openNewConversationWithDescription,
                safeArgs.openNewConversationWithTitle
            )
        })
        with(binding) {
            setupAppBar()
            val conversationAdapter = setupRecyclerView()

            viewModel.historyUiData.observe(viewLifecycleOwner) { uiSetting ->
                if (uiSetting.conversations.isNullOrEmpty() && uiSetting.showOfflineBanner == false) {
                    rvConversation.remove()
                } else {
                    rvConversation.show()
                    // toMutableList makes a new list, so adding the banner does not change the
                    // view model's list.
                    val listItems = uiSetting.conversations?.toMutableList() ?: mutableListOf()
                    if (uiSetting.showOfflineBanner == true) {
                        // The banner is always inserted first. For example, an empty conversation
                        // list with the banner on gives a one-item list that holds only the
                        // banner.
                        listItems.add(0, KusOfflineBannerItem())
                    }
                    conversationAdapter.submitList(listItems)
                }
            }

            viewModel.emptyChatHistory.observe(viewLifecycleOwner) { (isHistoryEmpty, imageUrl) ->
                if (isHistoryEmpty) {
                    val metrics = requireContext().resources.displayMetrics
                    // Screen height in dp. For example, 2400 px at density 3.0 gives 800 dp, which
                    // selects 162 dp, converted back to 486 px for the image.
                    val height = metrics.heightPixels / metrics.density

                    val imageSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        when {
                            height >= 700 -> 162f
                            height >= 550 -> 98f
                            else -> 50f
                        },
                        resources.displayMetrics,
                    ).toInt()

                    // The image is decoded at the computed square size. If loading fails, the
                    // bundled empty-history drawable is shown instead.
                    Glide.with(requireContext()).load(imageUrl)
                        .apply(RequestOptions().override(imageSize, imageSize))
                        .centerCrop()
                        .error(R.drawable.ic_kus_empty_chat_history)
                        .into(emptyChatView.offlineImage)
                    emptyChatView.root.show()
                } else {
                    emptyChatView.root.remove()
                }
            }

            // The toolbar button and the empty-view button are driven by separate flags, so one
            // can be hidden while the other shows.
            viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hideNewConversationButton ->
                if (hideNewConversationButton) {
                    btnNewConversation.remove()
                } else {
                    btnNewConversation.show()
                }
            }

            viewModel.hideNewConversationButtonInEmptyView.observe(viewLifecycleOwner) { hideNewConversationButton ->
                if (hideNewConversationButton) {
                    emptyChatView.btnCreateConversation.remove()
                } else {
                    emptyChatView.btnCreateConversation.show()
                }
            }

            viewModel.networkError.observe(viewLifecycleOwner) { networkError ->
                if (networkError) {
                    noNetworkView.root.show()
                } else {
                    noNetworkView.root.remove()
                }
            }

            // A reconnect triggers a fetch with true, just like pull-to-refresh and the retry
            // button. Only the scroll-end fetch passes false.
            viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { networkReconnected ->
                if (networkReconnected) {
                    viewModel.fetchConversations(true)
                }
            })

            emptyChatView.btnCreateConversation.setOnClickListener {
                openChat()
            }

            noNetworkView.retryConversation.setOnClickListener {
                viewModel.fetchConversations(true)
            }

            viewModel.swipeRefreshValue.observe(viewLifecycleOwner) { isRefreshing ->
                conversationListSwipeRefresh.isRefreshing = isRefreshing
            }

            conversationListSwipeRefresh.setOnRefreshListener {
                KusLog.kusLogDebug("onRefresh called from KUS Conversation")
                viewModel.fetchConversations(true)
            }

            btnNewConversation.setOnClickListener {
                openChat()
            }

            // Any availability other than KUS_ONLINE, not just offline, switches both buttons to
            // the leave-a-message label.
            viewModel.chatAvailability.observe(viewLifecycleOwner, { chatAvailability ->
                if (chatAvailability != KusChatAvailability.KUS_ONLINE) {
                    binding.btnNewConversation.text = getString(R.string.kus_leave_a_message)
                    binding.emptyChatView.btnCreateConversation.text =
                        getString(R.string.kus_leave_a_message)
                } else {
                    binding.btnNewConversation.text = getString(R.string.kus_new_conversation)
                    binding.emptyChatView.btnCreateConversation.text =
                        getString(R.string.kus_new_conversation)
                }
            })

            // Null or blank values are ignored, so the greeting set from chatSettings in
            // setupAppBar stays until a non-blank value arrives.
            viewModel.greetingText.observe(viewLifecycleOwner,
                {
                    if (!it.isNullOrBlank()) {
                        // motionToolbar is nullable because it is present only in some layout
                        // variants, and the update is skipped when it is absent.
                        binding.motionToolbar?.greeting?.text = it
                    }
                })

            viewModel.waitingText.observe(viewLifecycleOwner,
                {
                    if (!it.isNullOrBlank()) {
                        binding.motionToolbar?.waiting?.text = it
                    }
                })

            viewModel.dranebexBranding.observe(viewLifecycleOwner) { tag ->
                if (tag) {
                    binding.dranebexWatermark.show()
                } else {
                    binding.dranebexWatermark.remove()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering has to happen before _binding is cleared, because the binding is the only
        // path to the adapter. If the adapter was never set, the safe call skips the whole call.
        _binding?.rvConversation?.adapter?.unregisterAdapterDataObserver(dataChangeObserver)
        _binding = null
    }

    /**************************************************************************************************
     * PRIVATE METHODS
     **************************************************************************************************/
    private fun setupRecyclerView(): KusAdapter {
        // A list click opens the conversation by id alone, with no default message, description or
        // title.
        val rvConversationItemClickListener = object : KusConversationItemViewHolder.ConversationItemListener {
            override fun onClick(conversation: KusUIConversation) {
                openChat(conversation.id)
            }
        }
        // The adapter is built with two item views, the offline banner and the conversation row,
        // which match the two kinds of items submitted in onViewCreated.
        val conversationAdapter = KusAdapter.createInstance(
            KusOfflineBannerView(),
            KusConversationItemView(rvConversationItemClickListener, viewLifecycleOwner)
        )
        binding.rvConversation.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        )
        binding.rvConversation.adapter = conversationAdapter
        binding.rvConversation.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // canScrollVertically(1) is false once the list cannot move further down. Together
                // with the idle state, this asks for more conversations after the user stops
                // scrolling at the bottom.
                if (!recyclerView.canScrollVertically(1)
                    && newState == RecyclerView.SCROLL_STATE_IDLE
                ) {
                    viewModel.fetchConversations(false)
                }
            }
        })

        // Every kind of adapter change notification, including inserts and range changes, scrolls
        // the list back to position 0.
        dataChangeObserver = object : AdapterDataObserver() {
            private fun updateScrollPosition() {
                binding.rvConversation.scrollToPosition(0)
            }

            override fun onChanged() {
                updateScrollPosition()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateScrollPosition()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                updateScrollPosition()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                updateScrollPosition()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                updateScrollPosition()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                updateScrollPosition()
            }
        }
        conversationAdapter.registerAdapterDataObserver(dataChangeObserver)
        return conversationAdapter
    }

    private fun setupAppBar() {
        // min and title are nullable bindings, so these updates apply only in layouts that contain
        // those views.
        binding.min?.setOnClickListener {
            requireActivity().finish()
        }
        binding.appbarLayout.background = null
        // Results without data are ignored. The avatar and greeting are set only in portrait,
        // while the team name title is set in every orientation.
        viewModel.chatSettings.observe(viewLifecycleOwner) { result ->
            val chatSettings = result.dataOrNull ?: return@observe
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                binding.motionToolbar?.teamAvatar
                    ?.setAvatarView(chatSettings.teamName, chatSettings.teamIconUrl)
                binding.motionToolbar?.greeting?.text = chatSettings.greeting
            }
            binding.title?.text = chatSettings.teamName
        }
    }

    /**
     * All parameters default to null, so the buttons call openChat with no id and no extras. The
     * null values are passed through to the directions action unchanged.
     */
    private fun openChat(conversationId: String? = null, defaultMessage: KusInitialMessage? = null, describeAttributes: KusDescribeAttributes? = null, title: String? = null) {
        try {
            val action = KusChatHistoryFragmentDirections.actionOpenConversation(
                describeAttributes,
                conversationId,
                title,
                defaultMessage
            )
            // An empty navOptions block adds no animations or back-stack rules.
            navController.navigate(action, navOptions { })
        } catch (e: Exception) {
            // Any exception from building or running the navigation is logged at info level and
            // not rethrown, so the screen stays in place.
            KusLog.kusLogInfo("Error while navigating to conversation", e)
        }
    }
}
