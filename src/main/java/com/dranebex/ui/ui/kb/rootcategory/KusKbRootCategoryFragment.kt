/*
 * Shows the knowledge-base home screen from view-model data: chat settings, a pair of category and
 * featured-article lists, and a root-category state that is collected while the view is started.
 * The pair is flattened into one mixed list of headers, articles and categories for a single
 * adapter, and each row type navigates to its own destination. The toolbar is built from chat
 * settings and differs by orientation. The binding exists only between onCreateView and
 * onDestroyView, so all later access goes through a null-returning getter.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.VisibleForTesting
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbRootCategoryBinding
import com.dranebex.ui.ui.customviews.KusHeaderItem
import com.dranebex.ui.ui.customviews.KusHeaderItemView
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.hideKeyboard
import kotlinx.coroutines.launch

internal class KusKbRootCategoryFragment : Fragment() {
    /**
     * Holds the view binding only while the view exists; afterwards the getter returns null,
     * turning each binding?. call into a no-op instead of touching a destroyed view.
     */
    private var _binding: KusFragmentKbRootCategoryBinding? = null
    private val binding get() = _binding

    @VisibleForTesting
    val viewModel: KusKbRootCategoryViewModel by viewModels {
        KusKbViewModelFactory(
            DranebexCore.getInstance().kusKbProvider(),
            DranebexCore.getInstance().kusChatProvider(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = KusFragmentKbRootCategoryBinding.inflate(inflater, container, false)
        // Non-null here because _binding was assigned on the line above.
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAppBar()
        // setupAppBar runs once for the current value and again on each chatSettings emission, so
        // the team name and avatar follow settings that arrive late.
        viewModel.chatSettings.observe(viewLifecycleOwner) { setupAppBar() }
        setupAdapter()
        setupObservers()
        // The retry button in the no-network view refetches the root category.
        binding?.noNetworkView?.retryConversation?.setOnClickListener { viewModel.fetchRootCategory() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the fragment, which can outlive its view on the back stack,
        // keeps no reference to destroyed views.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Hides any keyboard left open whenever the screen resumes.
        binding?.root?.hideKeyboard()
    }

    private fun setupAdapter() {
        val adapter =
            KusAdapter.createInstance(
                KusKbCategoryItemView(object : KbCategoryItemListener {
                    override fun onClick(category: KusKbCategory) {
                        try {
                            // Any exception while building or performing the navigation, such as
                            // the controller rejecting an action not defined for its current
                            // destination, is logged at info level and dropped.
                            KusKbRootCategoryFragmentDirections.actionFromCategoryToSubCategory(
                                category.id
                            )
                                .let { direction ->
                                    findNavController()
                                        .navigate(direction)
                                }
                        } catch (e: Exception) {
                            KusLog.kusLogInfo(
                                "Error while navigating to Sub category from category",
                                e
                            )
                        }
                    }
                }),
                KusKbArticleItemView(object : KbArticleItemListener {
                    override fun onClick(article: KusKbArticle) {
                        try {
                            KusKbRootCategoryFragmentDirections.actionFromCategoryToArticle(
                                article.articleId!!
                            )
                                .let { direction -> findNavController().navigate(direction) }
                        } catch (e: Exception) {
                            KusLog.kusLogInfo(
                                "Error while navigating to Article from category",
                                e
                            )
                        }
                    }
                }),
                KusHeaderItemView()
            )

        binding?.rvKbCategories?.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding?.rvKbCategories?.adapter = adapter

        // Featured articles come first, then categories, and each group gets a header only if it
        // is non-empty. For example, two articles and three categories give seven items: header,
        // two articles, header, three categories. Two empty lists submit an empty list.
        viewModel.pageResults.observe(viewLifecycleOwner) {
            val childList = ArrayList<Any>()

            if (!it.second.isNullOrEmpty()) {
                childList.add(KusHeaderItem("Featured Articles"))
                childList.addAll(it.second!!)
            }

            if (!it.first.isNullOrEmpty()) {
                childList.add(KusHeaderItem("Categories"))
                childList.addAll(it.first!!)
            }

            adapter.submitList(childList)
        }
    }

    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Whenever the fragment is started, this code will execute, and whenever
            // the fragment is stopped, it will also get cancelled.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectRootCategoryState(this@KusKbRootCategoryFragment)
            }
        }
    }

    private fun setupAppBar() {
        // Reads the current value; onViewCreated calls this again whenever chatSettings changes.
        val chatSettingResult = viewModel.chatSettings.value
        // With no settings data, chatSetting is null, so the title and avatar are set from nulls.
        val chatSetting = chatSettingResult.getDataOrNull()
        // Portrait uses the custom search toolbar with an avatar, a close control and two search
        // entry points; every other orientation uses the standard toolbar and its menu items.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                binding?.searchToolbar?.teamAvatar?.setAvatarView(
                    chatSetting?.teamName,
                    chatSetting?.teamIconUrl
                )

                binding?.searchToolbar?.title?.text = chatSetting?.teamName
                binding?.searchToolbar?.min?.setOnClickListener {
                    // Minimising finishes the hosting activity rather than popping this fragment.
                    requireActivity().finish()
                }
                binding?.searchToolbar?.searchBar?.setOnClickListener {
                    openSearch()
                }
                binding?.searchToolbar?.searchButton?.setOnClickListener {
                    openSearch()
                }
            }

            else -> {
                binding?.toolbar?.title = chatSetting?.teamName
                binding?.toolbar?.setOnMenuItemClickListener { item ->
                    if (item.itemId == R.id.close_chat) {
                        // Close activity
                        requireActivity().finish()
                    } else if (item.itemId == R.id.kb_search) {
                        openSearch()
                    }
                    // Returns true for every item, so unmatched menu ids are reported as handled
                    // too.
                    true
                }
            }
        }
    }

    private fun openSearch() {
        // Uses the same pattern as the row listeners: navigation failures are logged, not thrown.
        try {
            findNavController()
                .navigate(
                    KusKbRootCategoryFragmentDirections.actionFromCategoryToSearch()
                )
        } catch (e: Exception) {
            KusLog.kusLogInfo("Error while navigating to Search from category", e)
        }
    }
}
