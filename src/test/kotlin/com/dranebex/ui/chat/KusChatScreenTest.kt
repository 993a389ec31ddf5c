package com.dranebex.ui.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.util.Base64
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorlanex.ShadowArguments
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.stub.DranebexChatService
import com.dranebex.ui.Dranebex
import com.dranebex.ui.KusChatActivity
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIAnswerFeedbackTemplate
import com.dranebex.ui.model.KusUIChatDeletedEvent
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.KusUITypingIndicator
import com.dranebex.ui.ui.customviews.KusBlankItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The chat screen as Dranebex opens it, against the chat service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class])
class KusChatScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This is nullable because each test starts the service itself, some with other data. tearDown
     * stops it only if it was started.
     */
    private var service: DranebexChatService? = null
    private val chat get() = DranebexCore.getInstance().kusChatProvider()

    private fun start(data: File? = null) {
        service = (if (data == null) DranebexChatService() else DranebexChatService(data)).start()
        // init needs the started service's base URL and PubNub origin.
        Dranebex.init(app, "dorlanex-dev-key", service!!.baseUrl, service!!.pubnub.origin)
    }

    private val opened = mutableListOf<ActivityController<KusChatActivity>>()

    /** The screens go, so their view models no longer watch the app-wide repositories. */
    @After
    fun tearDown() {
        // Opened activities are resumed, so they go back down through pause and stop before
        // destroy.
        opened.forEach { it.pause().stop().destroy() }
        service?.stop()
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /** The activity that Dranebex (or a tapped notification) started, or one opened on a conversation. */
    private fun open(conversationId: String? = null): KusChatActivity {
        // Without an id, this takes the intent Dranebex started, removing it from the queue. With
        // an id, it builds the same extra that a notification tap carries.
        val intent = if (conversationId == null) shadowOf(app).nextStartedActivity
        else Intent(app, KusChatActivity::class.java).putExtra("openConversationWithId", conversationId)
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(KusChatActivity::class.java, intent).setup().also { opened += it }.get()
    }

    private fun KusChatActivity.rows(): List<String> =
        (findViewById<RecyclerView>(R.id.rv_chat)?.adapter as KusAdapter?)?.currentList.orEmpty().map {
            when (it) {
                is KusBlankItem -> "_"
                is KusUIChatMessage.SelfChatMessage -> "me: ${it.body}" + if (it.isFailed) " (retry)" else if (it.isLocal) " (sending)" else ""
                is KusUIChatMessage.OtherChatMessage -> "agent: ${it.body}"
                is KusKbArticle -> "article: ${it.title}"
                is KusQuickReply -> "choices: " + (it.mllOptions.orEmpty().map { o -> o.displayName } + it.actions.map { a -> a.displayText }).joinToString("|")
                is KusUIAnswerFeedbackTemplate -> "feedback: " + it.actions.joinToString("|") { a -> a.displayText!! }
                is KusUIChatSatisfaction -> "rating ${it.rating}"
                is KusUIChatEndedEvent -> "ended"
                is KusUITypingIndicator -> "typing"
                is KusUIChatMergedEvent -> "merged into ${it.conversationMergeId}"
                is KusUIChatDeletedEvent -> "deleted"
                else -> it.toString()
            }
        }

    /**
     * This searches depth first for the first shown TextView with exactly this text. Hidden views
     * are skipped.
     */
    private fun View.find(text: String): View? = if (this is TextView && isShown && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(text) } }

    private fun KusChatActivity.tap(text: String): View {
        waitFor { window.decorView.find(text) != null }
        return window.decorView.find(text)!!.apply { performClick() }
    }

    /** The open bottom sheet's view. */
    private fun KusChatActivity.sheet(): View {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        // The test waits until a dialog has its view. last picks the most recently added one.
        waitFor { navHost.childFragmentManager.fragments.any { it is DialogFragment && it.view != null } }
        return navHost.childFragmentManager.fragments.last { it is DialogFragment }.requireView()
    }

    private fun KusChatActivity.newConversation() {
        // The create button is only tapped once the empty view shows.
        waitFor { findViewById<View>(R.id.empty_chat_view)?.visibility == View.VISIBLE }
        findViewById<View>(R.id.btn_create_conversation).performClick()
        // rv_chat appears once the screen has moved to the chat.
        waitFor { findViewById<View>(R.id.rv_chat) != null }
    }

    private fun KusChatActivity.send(text: String) {
        waitFor { findViewById<View>(R.id.input_text)?.isShown == true }
        findViewById<EditText>(R.id.input_text).setText(text)
        findViewById<View>(R.id.btn_send).performClick()
    }

    /** Calls an agent route of the chat service stand-in for the conversation. */
    private fun agent(method: String, path: String, body: String = "{}") =
        (URL("${service!!.baseUrl}/agent/conversations/$path").openConnection() as HttpURLConnection).run {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer dorlanex-dev-key")
            // A body is always written, even for DELETE. Reading responseCode sends the request,
            // and any status of 300 or more fails.
            doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
            check(responseCode < 300) { "$method $path answered $responseCode" }
        }

    /** The agent types until it shows, so the screen follows the conversation's channel. */
    private fun KusChatActivity.agentTypes(conversationId: String) =
        waitFor { agent("POST", "$conversationId/typing"); "typing" in rows() }

    /**
     * This reads what the service has stored, not what the screen shows.
     */
    private fun bodies(conversationId: String) = runBlocking { chat.fetchMessages(conversationId) }.dataOrNull!!.messages.map { it.body }

    @Suppress("DEPRECATION")
    private fun setOnline(online: Boolean) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val state = if (online) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // A WIFI network in the given state, followed by onAvailable or onLost, then idle so the
        // posted reactions run.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state))
        connectivity.networkCallbacks.forEach {
            if (online) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun historyTapAndChatNotificationOpenTheConversationWhichIsMarkedRead() {
        start()
        runBlocking { chat.logIn("demo-customer-jwt") }
        Dranebex.getInstance().open()
        val activity = open()
        val history = activity.findViewById<RecyclerView>(R.id.rv_conversation)
        // The demo customer has two conversations.
        waitFor { history.childCount == 2 }
        history.getChildAt(1).performClick()
        waitFor {
            activity.rows() == listOf("_", "me: Where is my order?", "agent: What can we help you with?", "me: Track my order",
                "agent: It ships tomorrow. Anything else?", "ended", "rating 5", "_")
        }
        assertEquals("Maya from Dorlanex", activity.findViewById<TextView>(R.id.chat_title).text.toString())
        // Opening the conversation marks it read on the service, which shows as lastSeenAt being
        // set.
        waitFor { runBlocking { chat.fetchConversation("conversation-demo-1") }.dataOrNull!!.lastSeenAt != null }

        // A push without a title is still handled and posts the one notification.
        Dranebex.getInstance().handlePushNotification(mapOf("displayText" to "Found it?", "conversationId" to "conversation-demo-2"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        notification.contentIntent.send()
        val fromPush = open()
        waitFor {
            fromPush.rows() == listOf("_", "agent: Pick a topic", "me: Orders > Missing item", "agent: These articles may help",
                "article: How do I return an item?", "article: When will my order arrive?", "choices: That helped|I still need help", "_")
        }
    }

    @Test
    fun newConversationMessageIsStoredStaysAfterReopeningAndAFailedOneIsRetried() {
        start()
        Dranebex.getInstance().open()
        val activity = open()
        activity.newConversation()
        activity.send("Where is my parcel?")
        // Once the service has the message, the row shows no " (sending)" suffix.
        waitFor { activity.rows() == listOf("_", "me: Where is my parcel?", "_") }
        // The service started fresh, so the only conversation is the one the first send created.
        val conversationId = runBlocking { chat.fetchConversations() }.dataOrNull!!.single().id!!
        assertEquals(listOf("Where is my parcel?"), bodies(conversationId))
        activity.finish()

        Dranebex.getInstance().open()
        val reopened = open()
        val history = reopened.findViewById<RecyclerView>(R.id.rv_conversation)
        waitFor { history.childCount == 1 }
        history.getChildAt(0).performClick()
        waitFor { reopened.rows() == listOf("_", "me: Where is my parcel?", "_") }
        // While offline, the send fails locally: the row turns to retry, a toast shows, and the
        // service still has one message.
        setOnline(false)
        reopened.send("Are you there?")
        waitFor { reopened.rows() == listOf("_", "me: Where is my parcel?", "me: Are you there? (retry)", "_") }
        assertEquals(app.getString(R.string.kus_offline), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Where is my parcel?"), bodies(conversationId))

        setOnline(true)
        // Once back online, tapping retry sends the same row again and its suffix goes.
        reopened.tap(app.getString(R.string.kus_not_sent_retry))
        waitFor { reopened.rows() == listOf("_", "me: Where is my parcel?", "me: Are you there?", "_") }
        assertEquals(listOf("Where is my parcel?", "Are you there?"), bodies(conversationId))
    }

    @Test
    fun attachAsksForThePermissionOpensThePickerAndSendsThePickedFile() {
        start()
        val conversationId = runBlocking { chat.createConversation().dataOrNull!!.id!! }
        val activity = open(conversationId)
        waitFor { activity.findViewById<View>(R.id.input_text)?.isShown == true }
        activity.findViewById<View>(R.id.btn_attach).performClick()
        val permission = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), permission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The grant is delivered by hand, because no dialog answers here.
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The permission request shows among the started activities too.
        val picker = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val file = File.createTempFile("receipt", ".txt").apply { writeText("order 42"); deleteOnExit() }
        // The picked file comes back as a file Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor { runBlocking { chat.fetchMessages(conversationId) }.dataOrNull!!.messages.size == 1 }
        val attachmentId = runBlocking { chat.fetchMessages(conversationId) }.dataOrNull!!.messages.single().attachmentIds.single()!!
        val attachment = runBlocking { chat.fetchAttachment(attachmentId) }.dataOrNull!!
        assertEquals(file.name, attachment.name)
        // The link is a data URL, and the part after "base64," decodes to the file's text.
        assertEquals("order 42", String(Base64.decode(attachment.link.substringAfter("base64,"), Base64.DEFAULT)))
        waitFor { activity.window.decorView.find(file.name) != null }
    }

    @Test
    fun templateChoicesAreSentAsTheCustomersReplyAndADeflectedArticleOpens() {
        start()
        runBlocking { chat.logIn("templates-customer-jwt") }
        val quick = open("conversation-quick")
        // The input row stays hidden while quick replies wait for an answer.
        waitFor { quick.rows() == listOf("_", "agent: What can we help you with?", "choices: Track my order|Returns", "_") }
        assertEquals(View.GONE, quick.findViewById<View>(R.id.input_row).visibility)
        quick.tap("Returns")
        // last(2) is the helper at the bottom, the same as takeLast(2).
        waitFor { bodies("conversation-quick").last() == "Returns" && quick.rows().last(2) == listOf("me: Returns", "_") }

        val mll = open("conversation-mll")
        mll.tap("Orders")
        // Tapping Orders opens a sheet. The choice is sent as the path joined by " > ".
        mll.sheet().find("Late delivery")!!.performClick()
        waitFor { bodies("conversation-mll").last() == "Orders > Late delivery" }

        val feedback = open("conversation-feedback")
        waitFor { feedback.rows().last(2) == listOf("feedback: Yes|No", "_") }
        feedback.tap("Yes")
        waitFor { bodies("conversation-feedback").last() == "Yes" }

        val deflect = open("conversation-deflect")
        deflect.tap("When will my order arrive?")
        val navHost = deflect.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_container) as NavHostFragment
        waitFor { navHost.navController.currentDestination?.id == R.id.kus_kb_article_dest }
        // The article id is passed as a navigation argument and also recorded as visited.
        assertEquals("art-shipping", navHost.navController.currentBackStackEntry!!.arguments!!.getString("articleId"))
        assertEquals("art-shipping", KusUiServiceLocator.provideKbRepository().visitedArticles.last().articleId)
        // Going back to the chat makes the choices tappable again.
        navHost.navController.popBackStack()
        deflect.tap("That helped")
        waitFor { bodies("conversation-deflect").last() == "That helped" }
    }

    @Test
    fun endChatShowsTheSatisfactionFormWhoseRatingAndAnswerReachTheService() {
        start()
        val conversationId = runBlocking { chat.createConversation().dataOrNull!!.id!!.also { chat.sendMessage(it, "Hello") } }
        val activity = open(conversationId)
        // The first tap opens a sheet, and the button of the same name inside it confirms.
        activity.tap(activity.getString(R.string.kus_end_chat))
        activity.sheet().find(activity.getString(R.string.kus_end_chat))!!.performClick()
        // "rating null" is the satisfaction form before any rating is given.
        waitFor { activity.rows() == listOf("_", "me: Hello", "ended", "rating null", "_") }
        assertEquals(true, runBlocking { chat.fetchConversation(conversationId) }.dataOrNull!!.ended)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.input_view).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.end_chat).visibility)

        // The top rating lies within the screen.
        val five = activity.tap("5")
        val shown = Rect()
        // The visible width equals the view's width, so the button is not clipped.
        assertTrue(five.getGlobalVisibleRect(shown) && shown.width() == five.width)
        waitFor { runBlocking { chat.fetchSatisfaction(conversationId) }.dataOrNull!!.response!!.rating == 5 }
        val question = activity.sheet()
        ((question as ViewGroup).getChildAt(1) as EditText).setText("Answer sooner")
        question.find(activity.getString(R.string.kus_submit))!!.performClick()
        waitFor { runBlocking { chat.fetchSatisfaction(conversationId) }.dataOrNull!!.response!!.answer == "Answer sooner" }
        waitFor { activity.sheet().find(activity.getString(R.string.kus_feedback_thanks)) != null }
    }

    @Test
    fun whatTheAgentsDoShowsOnTheOpenConversationWithoutAReload() {
        start()
        // Three conversations, each with the message "Hello".
        val (first, second, third) = runBlocking { List(3) { chat.createConversation().dataOrNull!!.id!!.also { id -> chat.sendMessage(id, "Hello") } } }
        val activity = open(first)
        activity.agentTypes(first)
        agent("POST", "$first/messages", """{"body":"Your parcel left the depot"}""")
        waitFor { activity.rows() == listOf("_", "me: Hello", "agent: Your parcel left the depot", "_") }
        agent("POST", "$first/end")
        waitFor { activity.rows() == listOf("_", "me: Hello", "agent: Your parcel left the depot", "ended", "rating null", "_") }

        val merged = open(second)
        merged.agentTypes(second)
        agent("POST", "$second/merge", """{"into":"$first"}""")
        // The merge event is the last row before the closing blank.
        waitFor { merged.rows().takeLast(2) == listOf("merged into $first", "_") }
        assertEquals(View.GONE, merged.findViewById<View>(R.id.input_row).visibility)
        // Tapping the merge notice opens the target conversation, so the rows match the first
        // conversation's.
        merged.tap(merged.getString(R.string.kus_chat_merged))
        waitFor { merged.rows() == listOf("_", "me: Hello", "agent: Your parcel left the depot", "ended", "rating null", "_") }

        val deleted = open(third)
        deleted.agentTypes(third)
        agent("DELETE", third)
        waitFor { deleted.rows().takeLast(2) == listOf("deleted", "_") }
        assertEquals(View.GONE, deleted.findViewById<View>(R.id.input_view).visibility)
    }

    @Test
    fun offHoursShowLeaveAMessageAndTheOffHoursImageAndOfflineTheBanner() {
        val data = File.createTempFile("chat-service-data", ".json").apply { deleteOnExit() }
        data.writeText(File("stubs/com/dranebex/stub/chat-service-data.json").readText()
            .replace("\"availability\": \"online\"", "\"availability\": \"offline\""))
        start(data)
        // The screen is offline before it opens, so the banner shows from the start.
        setOnline(false)
        Dranebex.getInstance().open()
        val activity = open()
        activity.newConversation()
        waitFor { activity.findViewById<View>(R.id.offline_image)?.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.kus_leave_a_message), activity.findViewById<TextView>(R.id.btn_new_conversation).text.toString())
        assertEquals("We are away right now. Leave a message and we will answer by email.",
            activity.findViewById<TextView>(R.id.chat_waiting).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.offline_banner).visibility)
        // The network is left online for whatever runs next.
        setOnline(true)
    }

    /**
     * This lets rows().last(2) read as the last two rows.
     */
    private fun <T> List<T>.last(n: Int) = takeLast(n)
}
