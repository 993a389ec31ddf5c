package com.dranebex.ui

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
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
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.model.KusUIConversation
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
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
        Dranebex.init(app, "dorlanex-dev-key", service.baseUrl, service.pubnub.origin)
        client = ReactBridge().module("DranebexClient")
    }

    @After
    fun tearDown() = service.stop()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each round moves the paused main looper 20 ms on, so posted and delayed work runs.
            // The real sleep gives background threads time, and the check fails the wait after 15
            // s.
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
        // The call runs on IO. waitFor keeps the main looper turning, so the SDK's work that
        // resumes there can finish.
        val result = GlobalScope.async(Dispatchers.IO) { call() }
        waitFor { result.isCompleted }
        // getCompleted rethrows the call's exception if it failed.
        return result.getCompleted()
    }

    /** The activity DranebexClient.openChat (or a tapped notification) started, up to resumed. */
    private fun openedActivity(): ActivityController<KusChatActivity> {
        // nextStartedActivity takes the intent off the queue, so each call needs a new start.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(KusChatActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(KusChatActivity::class.java, intent).create()
        // The factory is set after create but before start. This way the nav host builds
        // ChatScreen, found by class-name suffix, in place of KusChatFragment, and its arguments
        // can be read.
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.endsWith(".KusChatFragment")) ChatScreen() else super.instantiate(classLoader, className)
        }
        return controller.start().resume().visible()
    }

    /** The rows shown: each conversation's last message, or the offline banner's text. */
    private fun KusChatActivity.rows(): List<String> =
        findViewById<RecyclerView>(R.id.rv_conversation).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }
                .map { (it.findViewById<TextView>(R.id.preview) ?: it as TextView).text.toString() }
        }

    private fun KusChatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun KusChatActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun createConversations(vararg firstMessages: String) = firstMessages.map {
        // Each conversation is created and given its first message in order, so the last one in
        // the list is the newest.
        fetch { chat.createConversation().dataOrNull!!.id!!.also { id -> chat.sendMessage(id, it) } }
    }

    /** The chat screen's arguments once the history navigated to it. */
    private fun KusChatActivity.openedChat(): Map<String, Any?> {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        // Navigation happens later on the main looper, so the test waits until ChatScreen is the
        // primary fragment.
        waitFor { navHost.childFragmentManager.primaryNavigationFragment is ChatScreen }
        assertEquals(R.id.kus_chat_screen_dest, navHost.navController.currentDestination?.id)
        val args = navHost.childFragmentManager.primaryNavigationFragment!!.requireArguments()
        // A missing key and a null value both read back as null.
        return args.keySet().associateWith { args.get(it) }
    }

    @Test
    fun openChatListsTheConversationsNewestFirstAndOpensTheTappedOne() {
        val (older, newer) = createConversations("Where is my order?", "Can I change the address?")
        client.openChat()
        val activity = openedActivity().get()
        waitFor { activity.rows().size == 2 }
        // The newest conversation comes first, the reverse of creation order.
        assertEquals(listOf("Can I change the address?", "Where is my order?"), activity.rows())
        assertEquals("Dorlanex Support", activity.findViewById<TextView>(R.id.title).text)

        // Child 1 is the older conversation, given the order checked above.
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
        // The button opens the chat screen with no conversationId.
        assertEquals(null, activity.openedChat()["conversationId"])
    }

    @Test
    fun identifyLogsInSetUserEmailDescribesAndResetTrackingLogsOut() {
        client.identify("demo-customer-jwt")
        // Every round asks the service again, until the login started by identify has taken
        // effect.
        waitFor { fetch { chat.fetchCurrentCustomer() }.dataOrNull?.id == "customer-demo" }
        client.setUserEmail("dana@work.example")
        waitFor {
            // The demo customer's existing email stays and the new one is added after it.
            fetch { chat.fetchCurrentCustomer() }.dataOrNull!!.emails!!.map { it.email } ==
                listOf("dana@example.com", "dana@work.example")
        }
        client.resetTracking()
        val customer = fetch { chat.fetchCurrentCustomer() }.dataOrNull!!
        // After resetTracking the current customer is a different one, with no emails.
        assertTrue(customer.id != "customer-demo" && customer.emails.isNullOrEmpty())
    }

    @Test
    fun chatPushPostsItsNotificationWhichOpensTheConversation() {
        val push = mapOf("title" to "Maya", "displayText" to "Your order shipped", "conversationId" to "conversation-7")
        assertTrue(Dranebex.getInstance().handlePushNotification(push))
        // A push without the chat fields is refused. single() below shows that it posted nothing.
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
        // A later push for another conversation leaves this notification's conversation as it is.
        Dranebex.getInstance().handlePushNotification(push + ("conversationId" to "conversation-8"))
        notification.contentIntent.send()
        val activity = openedActivity().get()
        assertEquals("conversation-7", activity.openedChat()["conversationId"])
        // Back on the history, the push's conversation is not opened again.
        activity.onBackPressed()
        // There is no condition to wait for, since the history should simply stay, so the looper
        // runs five rounds of 50 ms.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        assertEquals(R.id.kus_chat_history_dest, navHost.navController.currentDestination?.id)
    }

    @Test
    fun unreachableServiceShowsTheNoNetworkViewAndRetryLoadsTheHistory() {
        // Port 0 picks a free port and the socket closes at once, so nothing answers there until
        // the forwarder binds it.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Both the base URL and the PubNub origin point at the dead port.
        Dranebex.init(app, "dorlanex-dev-key", "http://127.0.0.1:$port", "http://127.0.0.1:$port")
        client.openChat()
        val activity = openedActivity().get()
        waitFor { activity.visible(R.id.no_network_view) }
        assertTrue(!activity.visible(R.id.btn_new_conversation) && !activity.visible(R.id.empty_chat_view))

        // The service comes up on that port: a forwarder to the stand-in.
        val forwarder = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        forwarder.createContext("/") { exchange ->
            val call = URL(service.baseUrl + exchange.requestURI).openConnection() as HttpURLConnection
            call.requestMethod = exchange.requestMethod
            // Only the first value of each request header is copied.
            exchange.requestHeaders.forEach { (name, values) -> call.setRequestProperty(name, values.first()) }
            val body = exchange.requestBody.readBytes()
            if (body.isNotEmpty()) call.apply { doOutput = true }.outputStream.use { it.write(body) }
            val answer = call.inputStream.readBytes()
            // The length is set from the whole answer before the body is written.
            exchange.sendResponseHeaders(call.responseCode, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        forwarder.start()
        try {
            activity.findViewById<View>(R.id.retry_conversation).performClick()
            waitFor { activity.visible(R.id.empty_chat_view) }
            assertTrue(!activity.visible(R.id.no_network_view))
        } finally {
            // stop(0) frees the port at once, so later tests can use it.
            forwarder.stop(0)
        }
    }

    @Test
    fun offlineShowsTheBannerAboveTheListAndReconnectingRefreshesIt() {
        createConversations("Where is my order?")
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // The online network info is kept so it can be put back later.
        val online = manager.activeNetworkInfo
        // A null active network makes the screen see itself as offline.
        connectivity.setActiveNetworkInfo(null)
        client.openChat()
        val activity = openedActivity().get()
        // The offline banner is the first row, above the conversations.
        waitFor { activity.rows() == listOf(app.getString(R.string.kus_offline), "Where is my order?") }

        // This conversation is created while the screen is offline, so it can only show up through
        // the refresh that reconnecting triggers.
        createConversations("Is the shop open?")
        connectivity.setActiveNetworkInfo(online)
        // The registered callbacks are told about the network directly.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitFor { activity.rows() == listOf("Is the shop open?", "Where is my order?") }
    }

    @Test
    fun theNextPageLoadsAtTheBottomOfTheList() {
        // 21 conversations are one more than the first page of 20 checked below.
        createConversations(*Array(21) { "Question $it" })
        client.openChat()
        val list = openedActivity().get().findViewById<RecyclerView>(R.id.rv_conversation)
        waitFor { list.adapter!!.itemCount == 20 }
        // Scrolling to the last row of the first page loads the next page.
        list.smoothScrollToPosition(19)
        waitFor { list.adapter!!.itemCount == 21 }
        // 21 distinct ids show that the second page added no duplicates.
        assertEquals(21, (list.adapter as KusAdapter).currentList.map { (it as KusUIConversation).id }.toSet().size)
    }

    @Test
    fun outsideBusinessHoursTheButtonsLeaveAMessageUnderTheOffHoursGreeting() {
        // The path is relative to the working directory. The replace matches the file's exact
        // spacing, and it changes nothing if that spacing differs.
        val data = File("stubs/com/dranebex/stub/chat-service-data.json").readText()
            .replace("\"availability\": \"online\"", "\"availability\": \"offline\"")
        val offHours = DranebexChatService(File.createTempFile("chat-service", ".json").apply { writeText(data) }).start()
        try {
            Dranebex.init(app, "dorlanex-dev-key", offHours.baseUrl, offHours.pubnub.origin)
            client.openChat()
            val activity = openedActivity().get()
            // The test waits for the empty view and an empty waiting text before it checks the
            // button.
            waitFor { activity.visible(R.id.empty_chat_view) && activity.text(R.id.waiting).isEmpty() }
            assertEquals(app.getString(R.string.kus_leave_a_message), activity.text(R.id.btn_create_conversation))
            assertTrue(activity.text(R.id.greeting).startsWith("We are away right now."))
        } finally {
            // This service is stopped here. The one in the field is stopped by tearDown.
            offHours.stop()
        }
    }
}
