package com.dranebex.core

import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.KusSettingsVersion
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.models.chat.*
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import com.squareup.moshi.Types
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Type

/** Each document adapter, fed through KusServiceLocator.moshi; JSON is written with ' for ". */
@RunWith(RobolectricTestRunner::class)
class KusAdaptersTest {
    /**
     * Every ' becomes ", so the JSON here can't contain a literal apostrophe.
     */
    private fun <T> parse(type: Type, json: String): T? =
        KusServiceLocator.moshi.adapter<T>(type).fromJson(json.replace('\'', '"'))

    /**
     * For plain classes only; lists need a type from listType.
     */
    private inline fun <reified T> parse(json: String): T? = parse(T::class.java, json)

    private fun listType(type: Type) = Types.newParameterizedType(List::class.java, type)

    /**
     * Shared template fixture: no article ids of its own, yet included in two documents.
     */
    private val deflect = """{'type':'template','id':'t1','attributes':{'templateType':'kb_deflect','body':'Try these',
        'actions':[{'displayText':'Still need help','value':'more'}]}}"""
    private val article = """{'type':'article','id':'a1','attributes':{'articleId':'a1','title':'Returns','published':true}}"""

    @Test
    fun singleResourceDocuments() {
        // Hours are minutes into the day: 540 is 9:00 and 1020 is 17:00; '1' stands for Monday,
        // per the comment below.
        val schedule = parse<KusSchedule>("""{'data':{'type':'schedules','id':'s1','attributes':{'timezone':'UTC',
            'hours':{'1':[[540,1020]]}}},'included':[{'type':'user','id':'u1'},
            {'type':'holiday','id':'h1','attributes':{'name':'Closed','startDate':'2026-12-28T00:00:00Z',
            'endDate':'2026-12-29T00:00:00Z'}}]}""")!!
        assertEquals("s1", schedule.id)
        assertEquals(listOf(540, 1020), schedule.hours!!["1"]!![0])
        // Only the included holiday is taken; the included user is skipped by its type.
        assertEquals(listOf("Closed"), schedule.holidays!!.map { it.name })
        // Mondays 9:00-17:00 UTC: open at 10:00, closed at 18:00 and on the holiday.
        assertEquals(listOf(true, false, false), listOf(1797242400000, 1797271200000, 1798452000000).map(schedule::isOpenAt))
        // rawJson's form depends on the adapter: a Map here, a String for the assistant and the
        // single article.
        assertTrue(schedule.rawJson is Map<*, *>)
        // Empty attributes still give a non-null result.
        assertNotNull(parse<KusSettingsVersion>("{'data':{'type':'settings_version','attributes':{}}}"))

        val token = parse<KusTrackingToken>("""{'data':{'type':'tracking_token','id':'tt1','attributes':{'token':'abc'},
            'relationships':{'customer':{'data':{'type':'customer','id':'c1'}}}}}""")!!
        assertEquals(listOf("tt1", "abc", "c1"), listOf(token.id, token.token, token.customerId))

        val user = parse<KusUser>("{'data':{'type':'user','id':'u1','attributes':{'displayName':'Ann'}}}")!!
        assertEquals(listOf("u1", "Ann"), listOf(user.id, user.displayName))

        val assistant = parse<KusAssistant>("""{'data':{'type':'assistant','id':'as1','attributes':{},
            'relationships':{'dialog':{'data':{'id':'d1'}}}},'included':[
            {'type':'chat_message','id':'m1','attributes':{'body':'Hi'},'relationships':{'template':{'data':{'id':'t1'}}}},
            $deflect,{'type':'chat_message','id':'m2','attributes':{'body':'Bye'}}]}""")!!
        // A missing node comes back as "", not null.
        assertEquals(listOf("as1", "d1", ""), listOf(assistant.id, assistant.dialog, assistant.node))
        // Messages are the included chat_message entries in order; the template is resolved by id
        // and is not itself a message.
        assertEquals(listOf("t1", null), assistant.messages.map { it.template?.id })
        assertTrue(assistant.rawJson is String)

        val message = parse<KusChatMessage>("""{'data':{'type':'chat_message','id':'m1','attributes':{'body':'See',
            'direction':'out'},'relationships':{'template':{'data':{'id':'t1'}},'sentBy':{'data':{'id':'u1'}},
            'attachments':{'data':[{'id':'f1'}]}}},'included':[$deflect,$article]}""")!!
        // The template is resolved from included by id and typed by its templateType.
        val template = message.template as KusKbDeflectMessageTemplate
        assertEquals(listOf("m1", "u1", listOf("f1")), listOf(message.id, message.sentById, message.attachmentIds))
        // The deflect template names no articles, so these come from the document's included
        // articles.
        assertEquals(listOf("a1"), template.articles.map { it.id })
        assertEquals("more", template.actions[0].value)

        val attachment = parse<KusChatAttachment>("""{'data':{'type':'attachment','id':'f1',
            'attributes':{'name':'a.png','contentType':'image/png'},'links':{'related':'https://files/a.png'}}}""")!!
        assertEquals(listOf("f1", "https://files/a.png"), listOf(attachment.id, attachment.link))

        val form = parse<KusCsatForm>("{'data':{'type':'satisfaction','id':'sf1','attributes':{'ratingPrompt':'How?'}}}")!!
        assertEquals(listOf("sf1", "How?"), listOf(form.id, form.ratingPrompt))

        val satisfaction = parse<KusSatisfaction>("""{'data':{'type':'satisfaction_response','id':'sr1',
            'attributes':{'rating':4,'lockedAt':'2026-01-02T00:00:00Z'},'relationships':{'conversation':{'data':{'id':'cv1'}}}},
            'included':[{'type':'satisfaction','id':'sf1','attributes':{'followupQuestion':'Why?'}}]}""")!!
        assertEquals(listOf("sr1", 4, "sf1", "Why?", "cv1"), listOf(satisfaction.id, satisfaction.response!!.rating,
            satisfaction.form!!.id, satisfaction.form!!.followupQuestion, satisfaction.conversationId))
        // lockedAt is the ISO time in epoch milliseconds.
        assertEquals(1767312000000L, satisfaction.lockedAt)
        // An explicit null lockedAt stays null rather than failing.
        assertEquals(null, parse<KusSatisfaction>("{'data':{'type':'satisfaction_response','id':'sr2','attributes':{'lockedAt':null}}}")!!.lockedAt)

        val conversation = parse<KusConversation>("""{'data':{'type':'chat_session','id':'cv1','attributes':{'preview':'Hi'},
            'relationships':{'mergedTo':{'data':{'id':'cv0'}}}}}""")!!
        assertEquals(listOf("cv1", "Hi", "cv0"), listOf(conversation.id, conversation.preview, conversation.mergedTo))

        val customer = parse<KusCurrentCustomer>("""{'data':{'type':'customer','id':'c1','attributes':{'name':'Bo',
            'custom':{'since':'2026-01-02T00:00:00Z','plan':'gold','orders':3,'vip':true}},
            'relationships':{'createdBy':{'data':{'id':'u1'}}}}}""")!!
        assertEquals(listOf("c1", "Bo", "u1"), listOf(customer.id, customer.name, customer.createdBy))
        // Custom types are inferred from values: an ISO string becomes Date in ms, other strings
        // String, numbers Double (3 gives 3.0), booleans Bool; order is kept.
        assertEquals(listOf("Date" to 1767312000000L, "String" to "gold", "Double" to 3.0, "Bool" to true),
            customer.customAttributes!!.map { it.type.name to it.value })

        val stats = parse<KusSessionStats>("{'data':{'type':'session_stats','id':'ss1','attributes':{'unreadCount':0}}}")!!
        assertEquals(listOf("ss1", 0), listOf(stats.id, stats.unreadCount))

        val category = parse<KusKbCategory>("""{'data':{'type':'category','id':'k1','attributes':{'title':'Help',
            'categoryPositions':['k3','k2'],'positions':['a2','a1']}},'included':[$article,
            {'type':'category','id':'k2','attributes':{'title':'B','disabled':false,'deleted':false,'published':true}},
            {'type':'category','id':'k3','attributes':{'title':'C','disabled':false,'deleted':false,'published':false}},
            {'type':'article','id':'a2','attributes':{'articleId':'a2','title':'Draft','published':false}}]}""")!!
        // Children follow categoryPositions and positions, but unpublished ones are dropped:
        // ['k3','k2'] gives [k2] and ['a2','a1'] gives [a1].
        assertEquals(listOf("k1", listOf("k2"), listOf("a1")),
            listOf(category.id, category.subcategories.map { it.id }, category.articles.map { it.id }))

        val single = parse<KusKbArticle>("{'data':$article}")!!
        assertEquals(listOf("a1", "Returns", true), listOf(single.id, single.title, single.rawJson is String))
        assertEquals("Docs", parse<KusKnowledgeBaseConfig>("{'data':{'type':'knowledge_base','attributes':{'name':'Docs'}}}")!!.name)
    }

    @Test
    fun arrayDocuments() {
        val quickReplies = """{'type':'template','id':'t2','attributes':{'templateType':'quick_replies',
            'actions':[{'displayText':'Yes','value':'yes'}]}}"""
        val mll = """{'type':'template','id':'t3','attributes':{'templateType':'mll',
            'options':[{'id':'o1','displayName':'Orders','children':[{'id':'o2','displayName':'Late'}]}]}}"""
        // The data array mixes in a user entry, which the message page skips.
        val messages = """{'data':[{'type':'chat_message','id':'m1','attributes':{'body':'Pick'},
            'relationships':{'template':{'data':{'id':'t2'}}}},{'type':'user','id':'u1'},
            {'type':'chat_message','id':'m2','attributes':{},'relationships':{'template':{'data':{'id':'t3'}}}}],
            'included':[$quickReplies,$mll]}"""
        val page = parse<KusMessagePage>(messages)!!
        assertEquals(listOf("m1", "m2"), page.messages.map { it.id })
        assertEquals("yes", (page.messages[0].template as KusQuickReplyMessageTemplate).actions[0].value)
        assertEquals("Late", (page.messages[1].template as KusMllMessageTemplate).options[0].children!![0].displayName)
        // The same document read as a plain message list gives the same ids.
        assertEquals(listOf("m1", "m2"), parse<List<KusChatMessage>>(listType(KusChatMessage::class.java), messages)!!.map { it.id })

        val conversations = parse<List<KusConversation>>(listType(KusConversation::class.java), """{'data':[
            {'type':'chat_session','id':'cv1','attributes':{},'relationships':{'brand':{'data':{'id':'b1'}}}},
            {'type':'chat_message','id':'m1'}]}""")!!
        // The chat_message in data is dropped; brandId comes from relationships.brand.
        assertEquals(listOf("cv1" to "b1"), conversations.map { it.id to it.brandId })

        val articles = parse<List<KusKbArticle>>(listType(KusKbArticle::class.java), "{'data':[$article]}")!!
        assertEquals(listOf("a1"), articles.map { it.id })
        // In list form an article's rawJson is a Map, unlike the String of the single-article
        // document.
        assertTrue(articles[0].rawJson is Map<*, *>)
    }

    @Test
    fun documentsOfAnotherTypeGiveNull() {
        val user = "{'data':{'type':'user','id':'x','attributes':{}}}"
        listOf(KusSchedule::class.java, KusSettingsVersion::class.java, KusTrackingToken::class.java,
            KusAssistant::class.java, KusChatMessage::class.java, KusChatAttachment::class.java,
            KusCsatForm::class.java, KusSatisfaction::class.java, KusConversation::class.java,
            KusCurrentCustomer::class.java, KusSessionStats::class.java, KusKbArticle::class.java,
            KusKbCategory::class.java, KusKnowledgeBaseConfig::class.java
        ).forEach { assertNull(it.simpleName, parse<Any>(it, user)) }
        assertNull(parse<KusUser>("{'data':{'type':'widget','id':'x'}}"))
        // A document with no data gives null rather than throwing.
        assertNull(parse<KusMessagePage>("{'errors':[]}"))
    }
}
