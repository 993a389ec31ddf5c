package com.dranebex.ui.ui.chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A sheet's content: its lines and buttons one under the other.
 */
private fun sheetColumn(context: Context) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    // Twice the small padding on every side.
    val padding = resources.getDimensionPixelSize(R.dimen.kus_padding_small) * 2
    setPadding(padding, padding, padding, padding)
}

private fun LinearLayout.line(text: CharSequence?) = addView(TextView(context).apply { this.text = text })

/**
 * Returns the Button so that a caller can change it further, as the survey sheet does with
 * isEnabled.
 */
private fun LinearLayout.button(text: CharSequence?, onClick: () -> Unit) =
    Button(context).apply {
        this.text = text
        setOnClickListener { onClick() }
    }.also { addView(it) }

/**
 * The options under a multi-level-list option. An option with children shows its own in this
 * sheet; a leaf is the choice, named with its path, and goes back to the chat through the chat
 * entry's savedStateHandle under "mllSelection".
 */
internal class KusMllBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        @Suppress("DEPRECATION")
        val option = requireArguments().getSerializable("mllChild") as KusMLLChild
        return sheetColumn(requireContext()).also { showOptions(it, option, option.displayName.orEmpty()) }
    }

    private fun showOptions(column: LinearLayout, option: KusMLLChild, path: String) {
        // Going down a level refills the same column. There is no way back up a level; Back closes
        // the sheet.
        column.removeAllViews()
        column.line(path)
        option.children.orEmpty().forEach { child ->
            val childPath = "$path > ${child.displayName}"
            column.button(child.displayName) {
                if (!child.children.isNullOrEmpty()) {
                    showOptions(column, child, childPath)
                } else {
                    val navController = findNavController()
                    // getBackStackEntry throws if the chat destination is not on the back stack.
                    // The selection is set before the pop, so the chat finds it when it resumes.
                    navController.getBackStackEntry(R.id.kus_chat_screen_dest).savedStateHandle
                        .set("mllSelection", KusMllSelection(child.id, childPath))
                    navController.popBackStack()
                }
            }
        }
    }
}

/**
 * Asks before ending the conversation; the chat screen learns the outcome through the chat
 * message repository.
 */
internal class KusEndChatBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        sheetColumn(requireContext()).apply {
            line(getString(R.string.kus_end_chat_question))
            button(getString(R.string.kus_end_chat)) {
                // Without a conversation id, only the sheet closes.
                requireArguments().getString("conversationId")?.let {
                    // The call goes to the repository because it outlives this sheet, which pops
                    // right away.
                    KusUiServiceLocator.provideChatMessageRepository()
                        .endConversation(KusUiServiceLocator.chatProvider(), it)
                }
                findNavController().popBackStack()
            }
            button(getString(R.string.kus_cancel)) { findNavController().popBackStack() }
        }
}

/**
 * The satisfaction form's follow-up question with the customer's answer, read-only once the
 * survey is locked.
 */
internal class KusCsatResponseBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        @Suppress("DEPRECATION")
        val satisfaction = arguments.getSerializable("satisfaction") as KusSatisfaction
        // getBoolean gives false for a missing key, so the form stays editable.
        val isLocked = arguments.getBoolean("isLocked")
        return sheetColumn(requireContext()).apply {
            line(satisfaction.form?.followupQuestion)
            val answer = EditText(context).apply {
                setText(satisfaction.response?.answer)
                // A locked survey disables both the answer field and the submit button.
                isEnabled = !isLocked
            }
            addView(answer)
            button(getString(R.string.kus_submit)) {
                val text = answer.text.toString().trim()
                val id = satisfaction.id
                // An empty answer, or a survey without an id, only closes the sheet.
                if (text.isNotEmpty() && id != null) {
                    KusUiServiceLocator.provideChatMessageRepository()
                        .answerSatisfaction(KusUiServiceLocator.chatProvider(), id, text)
                }
                findNavController().popBackStack()
            }.isEnabled = !isLocked
        }
    }
}

/**
 * Shown after a rating without a follow-up question, or after an answer is stored.
 */
internal class KusCsatConfirmationBottomSheetFragment : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        sheetColumn(requireContext()).apply {
            line(getString(R.string.kus_feedback_thanks))
            button(getString(R.string.kus_close)) { findNavController().popBackStack() }
        }
}

/**
 * A message's image, as large as the screen allows.
 */
internal class KusLargeImageViewerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        sheetColumn(requireContext()).apply {
            button(getString(R.string.kus_close)) { findNavController().popBackStack() }
            val image = ImageView(context)
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Glide is tied to this fragment, so the load stops when the fragment goes.
            Glide.with(this@KusLargeImageViewerFragment).load(requireArguments().getString("imageUrl")).into(image)
        }
}
