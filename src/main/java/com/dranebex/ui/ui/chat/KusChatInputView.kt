package com.dranebex.ui.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R

/**
 * The chat's input: type a message and send it, or attach a file. Attaching goes through the view
 * model's permission and intent events; the screen hands their results back here.
 */
internal class KusChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Set in initView. A button tap or a permission result before that throws.
     */
    private lateinit var viewModel: KusChatViewModel

    /**
     * This inflate must run before the property initializers below, because they look up its
     * views; initializers and init blocks run in the order they are written.
     */
    init {
        inflate(context, R.layout.kus_layout_chat_input, this)
    }

    private val row: View = findViewById(R.id.input_row)
    private val text: EditText = findViewById(R.id.input_text)

    /**
     * The screen passes its view lifecycle owner; the input observes nothing with it.
     */
    fun initView(viewModel: KusChatViewModel, @Suppress("UNUSED_PARAMETER") owner: LifecycleOwner) {
        this.viewModel = viewModel
        findViewById<View>(R.id.btn_send).setOnClickListener {
            // Blank input sends nothing. The trimmed text is sent, and the field clears only when
            // a message is sent.
            val message = text.text.toString().trim()
            if (message.isNotEmpty()) {
                viewModel.sendMessage(message)
                text.text = null
            }
        }
        findViewById<View>(R.id.btn_attach).setOnClickListener {
            // The permission is checked here; the view model then decides between the file picker
            // and a permission request.
            viewModel.attachFileClicked(
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }
    }

    /**
     * While the last message offers choices, they are the answer, so typing is hidden.
     */
    fun disableInputView() {
        row.visibility = View.GONE
    }

    fun enableInputView() {
        row.visibility = View.VISIBLE
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A request that was cancelled returns empty arrays and is ignored. Only a grant sends the
        // customer on to the picker.
        if (requestCode == KusChatViewModel.PICK_FILE_CODE && permissions.isNotEmpty() &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.attachFileClicked(true)
        }
    }

    /**
     * The picked file is read and sent with its name and type. (View has a hidden method of this
     * name, hence override.)
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (requestCode != KusChatViewModel.PICK_FILE_CODE || resultCode != Activity.RESULT_OK || uri == null) return
        val resolver = context.contentResolver
        try {
            // The name is the provider's display name, else the uri's last segment, else "file".
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: "file"
            // The whole file is read into memory. A provider that gives no stream drops the pick.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            viewModel.sendAttachment(name, resolver.getType(uri) ?: "application/octet-stream", bytes)
        } catch (e: Exception) {
            // A provider that throws, for example on lost access, only leads to a log entry.
            KusLog.kusLogError("Error reading the picked file", e)
        }
    }
}
