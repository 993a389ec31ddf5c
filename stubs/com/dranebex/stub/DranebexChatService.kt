/*
 * Stand-in for the Dranebex chat service, the SDK's backend, which cannot be had. A small HTTP
 * server on a free (or the given) loopback port that speaks the JSON:API documents the SDK's
 * adapters read. It keeps customers, conversations, messages, attachments and satisfaction
 * surveys in memory, and takes the API keys, team settings, schedule, users, message templates,
 * satisfaction form, knowledge base and seeded customers with their conversations from
 * chat-service-data.json beside this file. Its agent routes (/agent/conversations/...) play the
 * team's side: they change the conversation and publish what happened on its channel at the
 * PubNub replacement beside it, which starts and stops with it.
 */
package com.dranebex.stub

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

@Suppress("UNCHECKED_CAST")
class DranebexChatService @JvmOverloads constructor(
    dataFile: File = File(System.getProperty("dranebex.chat.data", "stubs/com/dranebex/stub/chat-service-data.json")),
    port: Int = 0
) {
    private class Fail(val status: Int, message: String) : Exception(message)

    private class Customer(val id: String, var jwt: String?, val attributes: MutableMap<String, Any?>) {
        val conversations = mutableListOf<Conversation>()
    }

    private class Conversation(val id: String, val createdAt: String) {
        var ended = false
        var lastSeenAt: String? = null
        var mergedTo: String? = null
        val messages = mutableListOf<Map<String, Any?>>()
        var satisfaction: MutableMap<String, Any?>? = null
    }

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val data = json.fromJson(dataFile.readText()) as Map<String, Any?>
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val customers = mutableListOf<Customer>()
    private val sessions = mutableMapOf<String, Customer>()
    private val attachments = mutableMapOf<String, Map<String, Any?>>()
    private var lastId = 0

    /** Where the agents' messages and signals are published. */
    val pubnub = PubnubServer()

    /** The errors the SDK reported to the service's log. */
    val logs = mutableListOf<Map<String, Any?>>()

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        records("customers").forEach { seed ->
            val customer = Customer(seed["id"] as String, seed["token"] as String?, seed.toMutableMap())
            (seed["conversations"] as List<Map<String, Any?>>?).orEmpty().forEach { c ->
                customer.conversations += Conversation(c["id"] as String, c["createdAt"] as String).apply {
                    ended = c["ended"] == true
                    (c["messages"] as List<Map<String, Any?>>).forEach { messages += it + ("id" to newId("m")) }
                    satisfaction = (c["satisfaction"] as Map<String, Any?>?)?.toMutableMap()
                }
            }
            customers += customer
        }
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start(): DranebexChatService = apply {
        server.start()
        pubnub.start()
    }

    fun stop() {
        server.stop(0)
        pubnub.stop()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, document) = try {
            val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (key !in list<String>("apiKeys")) throw Fail(401, "Unknown API key")
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) emptyMap() else json.fromJson(text) as Map<String, Any?>
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("X-Dranebex-Tracking-Token")
            val path = exchange.requestURI.path.trim('/').split('/')
            200 to route(exchange.requestMethod, path, body, query, token)
        } catch (e: Exception) {
            val status = (e as? Fail)?.status ?: 500
            status to mapOf("errors" to listOf(mapOf("status" to "$status", "title" to e.message)))
        }
        val bytes = if (document == null) ByteArray(0) else json.toJson(document).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/vnd.api+json")
        exchange.sendResponseHeaders(if (document == null) 204 else status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(
        method: String,
        path: List<String>,
        body: Map<String, Any?>,
        query: Map<String, String>,
        token: String?
    ): Any? {
        val customer = { sessions[token] ?: throw Fail(401, "No customer session") }
        val kb = data["kb"] as Map<String, Any?>
        return when ("$method /" + path.joinToString("/").replace(Regex("^(chat/(conversations|satisfaction|satisfaction-forms|users|attachments)|kb/(categories|articles)|agent/conversations)/[^/]+"), "$1/{id}")) {
            "POST /chat/log" -> null.also { logs += body }
            "GET /chat/settings" -> doc(resource("chat_settings", "settings", map("settings")))
            "GET /chat/schedule" -> map("schedule").let { schedule ->
                doc(resource("schedules", schedule["id"], schedule - "holidays"),
                    (schedule["holidays"] as List<Map<String, Any?>>).map { resource("holiday", it["id"], it) })
            }
            "POST /chat/tracking" -> tokenDoc(Customer(newId("customer"), null, mutableMapOf()).also { customers += it }, false)
            "GET /chat/tracking" -> tokenDoc(customer(), customer().jwt != null, token!!)
            "POST /chat/customers/login" -> {
                val jwt = body["jwt"] as? String ?: throw Fail(400, "jwt is missing")
                val known = customers.firstOrNull { it.jwt == jwt }
                tokenDoc(known ?: sessionCustomer(customer).also { it.jwt = jwt }, true)
            }
            "GET /chat/customers/current" -> customerDoc(customer())
            "PATCH /chat/customers/current" -> customer().let { c ->
                for (field in listOf("emails", "phones", "urls")) {
                    val added = body[field] as List<Any?>?
                    if (added != null) c.attributes[field] = ((c.attributes[field] as List<Any?>?).orEmpty() + added).distinct()
                }
                (body["custom"] as Map<String, Any?>?)?.let { c.attributes["custom"] = (c.attributes["custom"] as Map<String, Any?>?).orEmpty() + it }
                customerDoc(c)
            }
            "GET /chat/conversations" -> {
                val size = query["pageSize"]?.toInt() ?: 20
                val page = customer().conversations.sortedByDescending { lastMessageAt(it) }
                    .drop(((query["page"]?.toInt() ?: 1) - 1) * size).take(size)
                mapOf("data" to page.map { conversationResource(it) })
            }
            "POST /chat/conversations" -> Conversation(newId("conversation"), now()).let {
                customer().conversations += it
                doc(conversationResource(it))
            }
            "GET /chat/conversations/{id}" -> doc(conversationResource(conversation(customer(), path[2])))
            "PATCH /chat/conversations/{id}" -> conversation(customer(), path[2]).let { c ->
                if (body["ended"] == true) end(c)
                doc(conversationResource(c))
            }
            "GET /chat/conversations/{id}/messages" -> {
                val messages = conversation(customer(), path[2]).messages
                val templates = messages.mapNotNull { m -> records("templates").firstOrNull { it["id"] == m["template"] } }.distinct()
                val articleIds = templates.flatMap { (it["articleIds"] as List<String>?).orEmpty() }.distinct()
                mapOf("data" to messages.map { messageResource(it) },
                    "included" to templates.map { resource("template", it["id"], it - "articleIds") } +
                        articleIds.map { articleResource(article(kb, it)) })
            }
            "POST /chat/conversations/{id}/messages" -> conversation(customer(), path[2]).let { c ->
                if (c.ended) throw Fail(409, "The conversation has ended")
                val attached = (body["attachment"] as Map<String, Any?>?)?.let { newId("attachment").also { id -> attachments[id] = it } }
                val message = mapOf("id" to newId("m"), "body" to body["body"], "direction" to "in",
                    "sentBy" to customer().id, "createdAt" to now(), "attachments" to listOfNotNull(attached))
                c.messages += message
                doc(messageResource(message))
            }
            "POST /chat/conversations/{id}/read" -> conversation(customer(), path[2]).let { c ->
                c.lastSeenAt = now()
                doc(resource("session_stats", c.id, mapOf("lastSeenAt" to c.lastSeenAt,
                    "unreadCount" to c.messages.count { it["direction"] == "out" && instant(it["createdAt"]) > instant(c.lastSeenAt) })))
            }
            "GET /chat/conversations/{id}/satisfaction" -> conversation(customer(), path[2]).let { c ->
                satisfactionDoc(c, c.satisfaction ?: throw Fail(404, "No satisfaction survey for ${c.id}"))
            }
            "PUT /chat/satisfaction/{id}" -> customer().conversations.firstOrNull { it.satisfaction?.get("id") == path[2] }
                ?.let { c ->
                    val satisfaction = c.satisfaction!!
                    if (instant(satisfaction["lockedAt"]) < Instant.now()) throw Fail(409, "The survey is locked")
                    body["rating"]?.let { satisfaction["rating"] = it }
                    body["answer"]?.let { satisfaction["answer"] = it }
                    satisfactionDoc(c, satisfaction)
                } ?: throw Fail(404, "No satisfaction survey ${path[2]}")
            "GET /chat/satisfaction-forms/{id}" -> map("satisfactionForm").takeIf { it["id"] == path[2] }
                ?.let { doc(resource("satisfaction", it["id"], it)) } ?: throw Fail(404, "No form ${path[2]}")
            // The file itself comes back as a data: URL in the attachment's related link.
            "GET /chat/attachments/{id}" -> attachments[path[2]]?.let { a ->
                doc(resource("attachment", path[2], a - "data") + ("links" to mapOf("related" to "data:${a["contentType"]};base64,${a["data"]}")))
            } ?: throw Fail(404, "No attachment ${path[2]}")
            "GET /chat/users/{id}" -> records("users").firstOrNull { it["id"] == path[2] }
                ?.let { doc(resource("user", it["id"], it)) } ?: throw Fail(404, "No user ${path[2]}")
            "GET /kb/config" -> doc(resource("knowledge_base", "kb", kb["config"] as Map<String, Any?>))
            "GET /kb/categories/{id}" -> {
                val id = if (path[2] == "root") kb["rootCategory"] else path[2]
                val category = (kb["categories"] as List<Map<String, Any?>>).firstOrNull { it["id"] == id }
                    ?: throw Fail(404, "No category ${path[2]}")
                val subcategories = (category["categoryPositions"] as List<String>?).orEmpty().mapNotNull { sub ->
                    (kb["categories"] as List<Map<String, Any?>>).firstOrNull { it["id"] == sub }
                }
                val articles = (category["positions"] as List<String>?).orEmpty().map { article(kb, it) }
                doc(categoryResource(category), subcategories.map { categoryResource(it) } + articles.map { articleResource(it) })
            }
            "GET /kb/articles/{id}" -> doc(articleResource(article(kb, path[2])))
            "GET /kb/search" -> {
                val term = query["term"].orEmpty().lowercase()
                mapOf("data" to (kb["articles"] as List<Map<String, Any?>>).filter { a ->
                    a["published"] == true && listOf("title", "metaDescription", "body").any { "${a[it] ?: ""}".lowercase().contains(term) }
                }.map { articleResource(it) })
            }
            "POST /agent/conversations/{id}/messages" -> agentConversation(path[2]).let { c ->
                val message = mapOf("id" to newId("m"), "body" to body["body"], "direction" to "out",
                    "sentBy" to records("users").first()["id"], "createdAt" to now())
                c.messages += message
                doc(messageResource(message)).also { pubnub.publish(c.id, it) }
            }
            "POST /agent/conversations/{id}/typing", "DELETE /agent/conversations/{id}/typing" -> agentConversation(path[2]).let { c ->
                null.also { pubnub.publish(c.id, if (method == "POST") "typing" else "typing-ended", signal = true) }
            }
            "POST /agent/conversations/{id}/end" -> agentConversation(path[2]).let { c ->
                end(c)
                doc(conversationResource(c)).also {
                    pubnub.publish(c.id, it)
                    pubnub.publish(c.id, satisfactionDoc(c, c.satisfaction!!))
                }
            }
            "POST /agent/conversations/{id}/merge" -> agentConversation(path[2]).let { c ->
                c.mergedTo = agentConversation(body["into"] as String? ?: throw Fail(400, "into is missing")).id
                pubnub.publish(c.id, mapOf("eventType" to "merged", "data" to mapOf("mergedTo" to c.mergedTo)))
                doc(conversationResource(c))
            }
            "DELETE /agent/conversations/{id}" -> agentConversation(path[2]).let { c ->
                customers.forEach { it.conversations -= c }
                null.also { pubnub.publish(c.id, mapOf("eventType" to "deleted")) }
            }
            else -> throw Fail(404, "No route for $method /${path.joinToString("/")}")
        }
    }

    /** Ends the conversation once, with a satisfaction survey that locks after a week. */
    private fun end(c: Conversation) {
        if (c.ended) return
        c.ended = true
        c.satisfaction = mutableMapOf("id" to newId("satisfaction"), "form" to map("satisfactionForm")["id"],
            "lockedAt" to Instant.now().plus(7, ChronoUnit.DAYS).toString())
    }

    /** The customer of the session, or a new one when the call comes without a session. */
    private fun sessionCustomer(customer: () -> Customer): Customer = try {
        customer()
    } catch (e: Fail) {
        Customer(newId("customer"), null, mutableMapOf()).also { customers += it }
    }

    private fun tokenDoc(customer: Customer, verified: Boolean, token: String = UUID.randomUUID().toString()): Map<String, Any?> {
        sessions[token] = customer
        return doc(resource("tracking_token", newId("tracking"), mapOf("token" to token, "verified" to verified),
            "customer" to ref("customer", customer.id)))
    }

    private fun customerDoc(c: Customer) = doc(resource("customer", c.id, c.attributes - "conversations" - "token" - "id",
        *listOfNotNull(c.conversations.flatMap { it.messages }.lastOrNull { it["direction"] == "in" }
            ?.let { "lastMessageUnrespondedTo" to ref("chat_message", it["id"]) }).toTypedArray()))

    private fun conversationResource(c: Conversation) = resource("chat_session", c.id, mapOf(
        "preview" to c.messages.lastOrNull()?.get("body"), "ended" to c.ended, "createdAt" to c.createdAt, "lastSeenAt" to c.lastSeenAt,
        "lastMessageAt" to lastMessageAt(c)), "brand" to ref("brand", map("settings")["brandId"]),
        "mergedTo" to ref("chat_session", c.mergedTo))

    private fun messageResource(m: Map<String, Any?>) = resource("chat_message", m["id"],
        m - "id" - "sentBy" - "template" - "attachments",
        "sentBy" to ref(if (m["direction"] == "out") "user" else "customer", m["sentBy"]),
        "attachments" to mapOf("data" to (m["attachments"] as List<String>?).orEmpty().map { mapOf("type" to "attachment", "id" to it) }),
        *listOfNotNull(m["template"]?.let { "template" to ref("template", it) }).toTypedArray())

    private fun satisfactionDoc(c: Conversation, s: Map<String, Any?>) = doc(
        resource("satisfaction_response", s["id"], s - "id" - "form", "conversation" to ref("chat_session", c.id)),
        listOf(map("satisfactionForm")).filter { it["id"] == s["form"] }.map { resource("satisfaction", it["id"], it) })

    private fun categoryResource(c: Map<String, Any?>) =
        resource("category", c["id"], mapOf("published" to true, "disabled" to false, "deleted" to false) + c)

    private fun articleResource(a: Map<String, Any?>) = resource("article", a["id"], a + ("articleId" to a["id"]))

    private fun article(kb: Map<String, Any?>, id: String) =
        (kb["articles"] as List<Map<String, Any?>>).firstOrNull { it["id"] == id || it["articleId"] == id }
            ?: throw Fail(404, "No article $id")

    private fun conversation(customer: Customer, id: String) =
        customer.conversations.firstOrNull { it.id == id } ?: throw Fail(404, "No conversation $id")

    /** Any customer's conversation, for the agents. */
    private fun agentConversation(id: String) =
        customers.flatMap { it.conversations }.firstOrNull { it.id == id } ?: throw Fail(404, "No conversation $id")

    private fun lastMessageAt(c: Conversation) = c.messages.lastOrNull()?.get("createdAt") as String? ?: c.createdAt

    private fun resource(type: String, id: Any?, attributes: Map<String, Any?>, vararg relationships: Pair<String, Any?>) =
        mapOf("type" to type, "id" to id, "attributes" to attributes - "id", "relationships" to relationships.toMap())

    private fun ref(type: String, id: Any?) = mapOf("data" to id?.let { mapOf("type" to type, "id" to it) })

    private fun doc(data: Any?, included: List<Any?> = emptyList()) = mapOf("data" to data, "included" to included)

    private fun map(key: String) = data[key] as Map<String, Any?>

    private fun <T> list(key: String) = (data[key] as List<T>?).orEmpty()

    private fun records(key: String) = list<Map<String, Any?>>(key)

    private fun newId(prefix: String) = "$prefix-${++lastId}"

    private fun now() = Instant.now().toString()

    private fun instant(time: Any?) = Instant.parse(time as String)
}
