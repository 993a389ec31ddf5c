package com.dranebex.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.dranebex.core.models.KusPreferredView

/**
 * Hosts the SDK's screens in its navigation host, starting on the chat history. Its class name is
 * R.string.kus_notification_activity, and the history screen reads its intent extras
 * (pushNotificationId, openConversationWithId).
 */
internal class KusChatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kus_activity_chat)
        // The knowledge base starts on the category the intent names (the category screen reads
        // openCategoryWithId itself) or, when the SDK was opened on it, on its root.
        val kbStart = when {
            // openCategoryWithId wins over preferredView when both are present.
            intent.hasExtra("openCategoryWithId") -> R.id.kus_kb_sub_category_dest
            intent.getStringExtra("preferredView") == KusPreferredView.KB_ONLY.name -> R.id.kus_kb_root_category_dest
            else -> return
        }
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        // Only reached when one of the two extras applied. Without either, onCreate returned
        // above, and the graph keeps the chat history as its start.
        navHost.navController.graph.startDestination = kbStart
        // Setting the graph again replaces the chat history with the new start; a restored
        // activity keeps its back stack.
        if (savedInstanceState == null) navHost.navController.graph = navHost.navController.graph
    }
}
