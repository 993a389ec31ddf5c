package com.dranebex.core

import com.dranebex.core.adapters.moshi.KusModelTypeJsonAdapter
import com.dranebex.core.adapters.moshi.KusScheduleJsonAdapter
import com.dranebex.core.adapters.moshi.KusSettingsVersionJsonAdapter
import com.dranebex.core.adapters.moshi.KusTrackingTokenJsonAdapter
import com.dranebex.core.adapters.moshi.KusUserJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusAssistantJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatMessageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionFormJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSatisfactionJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusChatSettingsJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusConversationJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusCurrentCustomerJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusMessagePageJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusMessageTemplateJsonAdapter
import com.dranebex.core.adapters.moshi.chat.KusSessionStatsJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbArticleJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKbCategoryJsonAdapter
import com.dranebex.core.adapters.moshi.kb.KusKnowledgeBaseJsonAdapter
import com.dranebex.core.providers.KusHttpClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Holds what the whole SDK shares. Moshi uses the first adapter that handles a type, so the
 * reflective factory must stay last. Because it is last, an adapter below that asks for a
 * JsonAdapter of its own type gets the reflective one and never itself. httpClient is null until
 * DranebexCore.init runs, and it changes each time init is called.
 */
object KusServiceLocator {
    /**
     * Every document adapter comes first, so that Moshi uses it for its type; the reflective
     * factory last parses the plain models (and the attributes the adapters hand on).
     */
    val moshi: Moshi = Moshi.Builder()
        .add(KusModelTypeJsonAdapter())
        .add(KusScheduleJsonAdapter())
        .add(KusSettingsVersionJsonAdapter())
        .add(KusTrackingTokenJsonAdapter())
        .add(KusUserJsonAdapter())
        .add(KusAssistantJsonAdapter())
        .add(KusChatMessageJsonAdapter())
        .add(KusChatSatisfactionFormJsonAdapter())
        .add(KusChatSatisfactionJsonAdapter())
        .add(KusChatSettingsJsonAdapter())
        .add(KusConversationJsonAdapter())
        .add(KusCurrentCustomerJsonAdapter())
        .add(KusMessagePageJsonAdapter())
        .add(KusMessageTemplateJsonAdapter())
        .add(KusSessionStatsJsonAdapter())
        .add(KusKbArticleJsonAdapter())
        .add(KusKbCategoryJsonAdapter())
        .add(KusKnowledgeBaseJsonAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * The chat service client, set by DranebexCore.init.
     */
    @Volatile
    internal var httpClient: KusHttpClient? = null
}
