package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbSearchBinding
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showKeyboard

/**
 * Knowledge base search: the articles matching the query field, searched as the query changes.
 * A tapped article opens.
 */
internal class KusKbSearchFragment : Fragment() {
    private val viewModel: KusKbSearchViewModel by viewModels {
        KusKbSearchViewModelFactory(DranebexCore.getInstance().kusKbProvider())
    }

    private var _binding: KusFragmentKbSearchBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbSearchBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setupWithNavController(findNavController())
        // The adapter and its listener are made per view, so they never outlive it.
        val adapter = KusAdapter.createInstance(KusKbArticleItemView(object : KbArticleItemListener {
            override fun onClick(article: KusKbArticle) {
                // A second tap after the navigation already left this screen throws; it is dropped.
                try {
                    // The article screen reads "articleId" from this bundle, so the key must
                    // match.
                    findNavController().navigate(R.id.action_from_search_to_article, bundleOf("articleId" to article.id))
                } catch (e: Exception) {
                    KusLog.kusLogInfo("Error while navigating to article from search", e)
                }
            }
        }))
        // Draws a divider between result rows.
        binding.rvSearchResults.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        binding.rvSearchResults.adapter = adapter
        viewModel.results.observe(viewLifecycleOwner) { articles ->
            adapter.submitList(articles)
            // "No articles" only for a term that found nothing, not for an empty field.
            if (articles.isEmpty() && !binding.searchQuery.text.isNullOrBlank()) {
                binding.noResults.show()
            } else {
                binding.noResults.remove()
            }
        }
        // Every change of the text starts a search. A cleared field searches with an empty string.
        binding.searchQuery.doAfterTextChanged { viewModel.search(it?.toString().orEmpty()) }
        // Opens the keyboard on the query field so typing can start at once.
        binding.searchQuery.showKeyboard()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
