package com.dranebex.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorlanex.ReactBridge
import com.dorlanex.ShadowArguments
import com.dorlanex.dranebex.DranebexClient
import com.dranebex.core.DranebexCore
import com.dranebex.stub.DranebexChatService
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

/** DranebexClient, the chat history screen and chat pushes against the chat service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class DranebexChatTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val service = DranebexChatService().start()
    private val chat get() = DranebexCore.getInstance().kusChatProvider()
    private lateinit var client: DranebexClient

    /** Stands in for the chat screen, so a navigation to it can be seen with its arguments. */
    class ChatScreen : Fragment()

    @Before
    fun setUp() {
        Dranebex.init(app, "dorlanex-dev-key", service.baseUrl)
        client = ReactBridge().module("DranebexClient")
    }

    @After
    fun tearDown() = service.stop()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Asks the service off the main thread while the main looper runs on, because the SDK's
     * own calls resume there (and hold the session lock until they do).
     */
    @OptIn(DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> fetch(call: suspend () -> T): T {
        val result = GlobalScope.async(Dispatchers.IO) { call() }
        waitFor { result.isCompleted }
        return result.getCompleted()
    }

    /** The activity DranebexClient.openChat (or a tapped notification) started, up to resumed. */
    private fun openedActivity(): ActivityController<KusChatActivity> {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(KusChatActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(KusChatActivity::class.java, intent).create()
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.endsWith(".KusChatFragment")) ChatScreen() else super.instantiate(classLoader, className)
        }
        return controller.start().resume().visible()
    }

    private fun KusChatActivity.rows(): List<String> =
        findViewById<RecyclerView>(R.id.rv_conversation).let { list ->
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.preview).text.toString() }
        }

    /** The chat screen's arguments once the history navigated to it. */
    private fun KusChatActivity.openedChat(): Map<String, Any?> {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        waitFor { navHost.childFragmentManager.primaryNavigationFragment is ChatScreen }
        assertEquals(R.id.kus_chat_screen_dest, navHost.navController.currentDestination?.id)
        val args = navHost.childFragmentManager.primaryNavigationFragment!!.requireArguments()
        return args.keySet().associateWith { args.get(it) }
    }

    @Test
    fun openChatListsTheConversationsNewestFirstAndOpensTheTappedOne() {
        val (older, newer) = listOf("Where is my order?", "Can I change the address?").map {
            fetch { chat.createConversation().dataOrNull!!.id!!.also { id -> chat.sendMessage(id, it) } }
        }
        client.openChat()
        val activity = openedActivity().get()
        waitFor { activity.rows().size == 2 }
        assertEquals(listOf("Can I change the address?", "Where is my order?"), activity.rows())
        assertEquals("Dorlanex Support", activity.findViewById<TextView>(R.id.title).text)

        activity.findViewById<RecyclerView>(R.id.rv_conversation).getChildAt(1).performClick()
        assertEquals(older, activity.openedChat()["conversationId"])
        assertTrue(newer != older)
    }

    @Test
    fun emptyHistoryShowsTheEmptyViewWhoseButtonStartsANewConversation() {
        client.openChat()
        val activity = openedActivity().get()
        val emptyView = activity.findViewById<View>(R.id.empty_chat_view)
        waitFor { emptyView.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_conversation).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_new_conversation).visibility)

        activity.findViewById<View>(R.id.btn_create_conversation).performClick()
        assertEquals(null, activity.openedChat()["conversationId"])
    }

    @Test
    fun identifyLogsInSetUserEmailDescribesAndResetTrackingLogsOut() {
        client.identify("demo-customer-jwt")
        waitFor { fetch { chat.fetchCurrentCustomer() }.dataOrNull?.id == "customer-demo" }
        client.setUserEmail("dana@work.example")
        waitFor {
            fetch { chat.fetchCurrentCustomer() }.dataOrNull!!.emails!!.map { it.email } ==
                listOf("dana@example.com", "dana@work.example")
        }
        client.resetTracking()
        val customer = fetch { chat.fetchCurrentCustomer() }.dataOrNull!!
        assertTrue(customer.id != "customer-demo" && customer.emails.isNullOrEmpty())
    }

    @Test
    fun chatPushPostsItsNotificationWhichOpensTheConversation() {
        val push = mapOf("title" to "Maya", "displayText" to "Your order shipped", "conversationId" to "conversation-7")
        assertTrue(Dranebex.getInstance().handlePushNotification(push))
        assertTrue(!Dranebex.getInstance().handlePushNotification(mapOf("title" to "Sale")))

        val manager = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals(app.getString(R.string.kus_channel_id), notification.channelId)
        assertTrue(manager.getNotificationChannel(notification.channelId) != null)
        // Robolectric's app has no icon, so the notification is a plain title and text.
        val extras = notification.extras
        assertEquals(listOf("Maya", "Your order shipped"),
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { extras.getCharSequence(it).toString() })

        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals("conversation-7", tap.getStringExtra("openConversationWithId"))
        notification.contentIntent.send()
        assertEquals("conversation-7", openedActivity().get().openedChat()["conversationId"])
    }
}
