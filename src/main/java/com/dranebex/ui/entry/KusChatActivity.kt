package com.dranebex.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the SDK's screens in its navigation host, starting on the chat history. Its class name is
 * R.string.kus_notification_activity, and the history screen reads its intent extras
 * (pushNotificationId, openConversationWithId).
 */
internal class KusChatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kus_activity_chat)
    }
}
