package com.dranebex.core

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusEmail
import com.dranebex.core.models.chat.KusKbDeflectMessageTemplate
import com.dranebex.stub.DranebexChatService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The providers against the chat service stand-in on a loopback port. */
@RunWith(RobolectricTestRunner::class)
class KusProvidersTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own service, and tearDown
     * stops it.
     */
    private val service = DranebexChatService().start()
    /**
     * This is a getter, not a stored value, so after a second init the provider comes from
     * whatever getInstance returns at that point.
     */
    private val chat get() = DranebexCore.getInstance().kusChatProvider()

    @Before
    fun setUp() {
        // Runs before every test, so a test that calls init again with another key does not carry
        // that key into the next test.
        DranebexCore.init(service.baseUrl, "dorlanex-dev-key")
    }

    @After
    fun tearDown() = service.stop()

    @Test
    fun sentMessageComesBackInItsConversation() = runBlocking {
        val conversationId = chat.createConversation().dataOrNull!!.id!!
        val sent = chat.sendMessage(conversationId, "Where is my parcel?").dataOrNull!!
        val messages = chat.fetchMessages(conversationId).dataOrNull!!.messages
        // The conversation holds exactly one message. It carries the id that sendMessage returned
        // and the direction "in".
        assertEquals(listOf(Triple(sent.id, "Where is my parcel?", "in")), messages.map { Triple(it.id, it.body, it.direction) })
        assertEquals("Where is my parcel?", chat.fetchConversations().dataOrNull!!.single().preview)
    }

    @Test
    fun logInSwitchesToTheCustomersConversationsAndLogOutLeavesThem() = runBlocking {
        chat.describeCustomer(KusCustomerDescribeAttributes(listOf(KusEmail("anon@example.com")), null, null, null))
        assertTrue(chat.logIn("demo-customer-jwt").dataOrNull!!.verified!!)
        assertEquals(listOf("Dana Demo", "plan"), chat.fetchCurrentCustomer().dataOrNull!!.let { listOf(it.name, it.customAttributes!![1].key) })
        val conversations = chat.fetchConversations().dataOrNull!!
        // The service returns conversation-demo-2 before conversation-demo-1, and the test relies
        // on that order.
        assertEquals(listOf("conversation-demo-2", "conversation-demo-1"), conversations.map { it.id })
        val deflect = chat.fetchMessages("conversation-demo-2").dataOrNull!!.messages.last().template as KusKbDeflectMessageTemplate
        assertEquals(listOf("art-returns", "art-shipping"), deflect.articles.map { it.articleId })
        assertEquals(5, chat.fetchSatisfaction("conversation-demo-1").dataOrNull!!.response!!.rating)
        chat.logOut()
        // After logOut the fetch still succeeds and gives an empty list, so dataOrNull is an empty
        // list and not null.
        assertEquals(emptyList<Any>(), chat.fetchConversations().dataOrNull)
    }

    @Test
    fun knowledgeBaseShowsOnlyPublishedContent() = runBlocking {
        val kb = DranebexCore.instance.kusKbProvider()
        val root = kb.fetchRootCategory().dataOrNull!!
        assertEquals(listOf("cat-orders", "cat-account"), root.subcategories.map { it.id })
        assertEquals(listOf("art-returns"), root.articles.map { it.id })
        // Searching for "return" finds only art-returns.
        assertEquals(listOf("art-returns"), kb.searchArticles("return").dataOrNull!!.map { it.id })
    }

    @Test
    fun failuresComeBackAsErrors() = runBlocking {
        // An unknown conversation id gives KusResult.Error instead of throwing.
        assertTrue(chat.fetchConversation("no-such-conversation") is KusResult.Error)
        // Changing only the key is enough to make the next call come back as an error.
        DranebexCore.init(service.baseUrl, "wrong-key")
        assertTrue(chat.fetchChatSettings() is KusResult.Error)
    }
}
