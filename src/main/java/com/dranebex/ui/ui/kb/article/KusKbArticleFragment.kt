package com.dranebex.ui.ui.kb.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.setupWithNavController
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusResult
import com.dranebex.ui.databinding.KusFragmentKbArticleBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import io.noties.markwon.Markwon

/**
 * One knowledge base article: its title and its body (Markdown). It is opened from the knowledge
 * base screens and from the chat's KB deflection.
 */
internal class KusKbArticleFragment : Fragment() {
    private val args: KusKbArticleFragmentArgs by navArgs()

    private val viewModel: KusKbArticleViewModel by viewModels {
        // args is read only when viewModel is first used, after the fragment's arguments are set.
        KusKbArticleViewModelFactory(args.articleId, DranebexCore.getInstance().kusKbProvider())
    }

    private var _binding: KusFragmentKbArticleBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Any use outside that span throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbArticleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.toolbar.setupWithNavController(findNavController())
        binding.noNetworkView.retryConversation.setOnClickListener { viewModel.fetchArticle() }
        // Made once per view and reused for every result.
        val markwon = Markwon.create(requireContext())
        viewModel.article.observe(viewLifecycleOwner) { result ->
            val article = result.dataOrNull
            // A failed load, or a missing article id, shows the no-network view with its retry
            // button.
            if (article == null) {
                binding.noNetworkView.root.show()
            } else {
                binding.noNetworkView.root.remove()
                binding.title.text = article.title.trim()
                // A null body renders as empty text.
                markwon.setMarkdown(binding.body, article.body.orEmpty())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the fragment does not hold them while it has no view, as on the back
        // stack.
        _binding = null
    }
}
