/*
 * Shows one knowledge-base category as a list of its description, subcategories and articles.
 * onCreateView resolves the category id and builds the view model with it. onViewCreated then
 * wires the toolbar, the list adapter and the observers, in that order. Taps on list rows navigate
 * to another subcategory screen or to an article. View-model LiveData toggles the empty,
 * no-network, offline and watermark views, and retry clicks or reconnect events fetch the category
 * again.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSubCategoryBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescription
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescriptionItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusKbSubCategoryFragment : Fragment() {
    private var safeArgs: KusKbSubCategoryFragmentArgs? = null

    private var viewModel: KusKbSubCategoryViewModel? = null
    private var _binding: KusFragmentKbSubCategoryBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView assigns _binding or after
     * onDestroyView clears it.
     */
    private val binding: KusFragmentKbSubCategoryBinding
        get() =
            _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val kbProvider = DranebexCore.instance.kusKbProvider()
        val chatProvider = DranebexCore.instance.kusChatProvider()
        // A failure to read the navigation arguments is caught as IllegalStateException and turned
        // into null, so the intent-extra fallback below still applies.
        safeArgs = try {
            navArgs<KusKbSubCategoryFragmentArgs>().value
        } catch (e: IllegalStateException) {
            null
        }
        val intentExtras = requireActivity().intent.extras
        // Resolution: with nav arg "invalid_page" the id comes from the intent extra
        // "openCategoryWithId". Otherwise the nav arg is used. With no nav args and no extra, the
        // id stays "invalid_page".
        var categoryId: String? = null
        // An invalid nav argument means the category id was passed through the activity intent
        if (safeArgs?.categoryId == "invalid_page") {
            if (intentExtras != null) {
                categoryId = intentExtras.getString("openCategoryWithId")
            }
        } else {
            if (safeArgs != null) {
                categoryId = safeArgs?.categoryId
            }
        }
        categoryId = categoryId ?: "invalid_page"
        // The view model is scoped to this fragment, and the factory passes it the resolved id
        // plus the providers and network LiveData.
        viewModel = ViewModelProvider(
            this,
            KusKbSubCategoryViewModelFactory(
                categoryId, kbProvider, chatProvider,
                KusUiServiceLocator.provideNetworkLiveData(requireContext())
            )
        )[KusKbSubCategoryViewModel::class.java]
        _binding =
            KusFragmentKbSubCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupAppBar runs before setupAdapter, whose observer later writes the toolbar title.
        setupAppBar()
        setupAdapter()
        setupObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment keeps no views once they are destroyed.
        _binding = null
    }

    private fun setupAdapter() {
        val adapter = KusAdapter.createInstance(
            KusKbCategoryItemView(
                object : KbCategoryItemListener {
                    // Opens this same screen type for the tapped category. Navigation errors are
                    // logged rather than thrown.
                    override fun onClick(category: KusKbCategory) {
                        try {
                            val navigation = KusKbSubCategoryFragmentDirections
                                .actionFromSubCategoryToSubCategory(category.id)
                            findNavController().navigate(navigation)
                        } catch (e: Exception) {
                            KusLog.kusLogInfo("Error while navigating to sub category from sub category", e)
                        }
                    }
                }),
            KusKbArticleItemView(
                object : KbArticleItemListener {
                    override fun onClick(article: KusKbArticle) {
                        try {
                            val navigation = KusKbSubCategoryFragmentDirections
                                .actionFromSubCategoryToArticle(article.id)
                            findNavController().navigate(navigation)
                        } catch (e: Exception) {
                            KusLog.kusLogInfo("Error while navigating to article from subcategory", e)
                        }
                    }
                }),
            KusKbCategoryDescriptionItemView()
        )
        // Runs once per created view, so each new RecyclerView gets one divider.
        binding.rvSubCategories.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.rvSubCategories.adapter = adapter

        // Rows are built in a fixed order: description, then subcategories, then articles. For
        // example, a description of "  Intro " becomes the row "Intro", while a blank one adds no
        // row. Null lists add nothing.
        viewModel?.subCategoriesUiData?.observe(viewLifecycleOwner) { uiData ->
            binding.toolbar.title = uiData.title

            val list = mutableListOf<Any>()
            uiData.categoryDescription
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { list.add(KusKbCategoryDescription(it)) }
            uiData.subCategories?.let { list.addAll(it) }
            uiData.articles?.let { list.addAll(it) }

            adapter.submitList(list)
        }
    }

    private fun setupObservers() {
        // True shows the empty view with the no-articles title and hides its description. False
        // hides the whole empty view.
        viewModel?.noResult?.observe(viewLifecycleOwner) {
            if (it) {
                binding.emptySearchView.root.show()
                binding.emptySearchView.emptyTitle.run {
                    text = getString(R.string.kus_no_articles)
                }
                binding.emptySearchView.emptyDescription.remove()
            } else {
                binding.emptySearchView.root.remove()
            }
        }
        // Retry asks the view model to fetch the category again.
        binding.noNetworkView.retryConversation.setOnClickListener { viewModel?.fetchCategoryById() }
        viewModel?.networkError?.observe(viewLifecycleOwner) {
            if (it) {
                binding.noNetworkView.root.show()
            } else {
                binding.noNetworkView.root.remove()
            }
        }
        viewModel?.networkConnected?.observe(viewLifecycleOwner) {
            if (it) {
                binding.offlineBanner.root.remove()
            } else {
                binding.offlineBanner.root.show()
            }
        }
        viewModel?.tryReconnect?.observe(
            viewLifecycleOwner,
            KusEventObserver {
                // Only a true reconnect value triggers a new fetch.
                if (it) viewModel?.fetchCategoryById()
            }
        )
        viewModel?.dranebexBranding?.observe(viewLifecycleOwner) {
            if (it) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }
    }

    private fun setupAppBar() {
        val navController = findNavController()
        // No drawer layout is set, and the up fallback returns false, reporting the up action as
        // not handled.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null).setFallbackOnNavigateUpListener { false }
            .build()
        binding.toolbar.setupWithNavController(navController, appBarConfiguration)
        // Returns true for every item, including ids not matched below.
        binding.toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                // Closes the whole activity, not just this screen.
                R.id.close_chat -> requireActivity().finish()
                R.id.kb_search -> {
                    try {
                        val navigation = KusKbSubCategoryFragmentDirections
                            .actionFromSubCategoryToSearch()
                        findNavController().navigate(navigation)
                    } catch (e: Exception) {
                        KusLog.kusLogInfo("Error while navigating to search from subcategory", e)
                    }
                }
            }
            true
        }
    }
}
