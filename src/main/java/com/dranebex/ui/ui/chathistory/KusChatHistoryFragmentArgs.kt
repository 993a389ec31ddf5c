package com.dranebex.ui.ui.chathistory

import android.os.Bundle
import androidx.navigation.NavArgs
import com.dranebex.core.models.KusInitialMessage
import com.dranebex.ui.model.KusDescribeAttributes

/**
 * The chat history destination's arguments (Safe Args); each seeds the new conversation the
 * screen opens and is null when not given.
 */
internal data class KusChatHistoryFragmentArgs(
    val openNewConversationWithDefaultMessage: KusInitialMessage? = null,
    val openNewConversationWithDescription: KusDescribeAttributes? = null,
    val openNewConversationWithTitle: String? = null,
) : NavArgs {
    /**
     * The keys match the property names. A missing key gives null, which the nullable casts pass.
     * A stored value of another type makes the cast throw.
     */
    companion object {
        // navArgs() finds this static method by reflection.
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle) = KusChatHistoryFragmentArgs(
            bundle.get("openNewConversationWithDefaultMessage") as KusInitialMessage?,
            bundle.get("openNewConversationWithDescription") as KusDescribeAttributes?,
            bundle.getString("openNewConversationWithTitle"),
        )
    }
}
