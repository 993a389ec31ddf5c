package com.dranebex.core.models.pubnub

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An event published on a conversation's PubNub channel. Its adapter is the checked-in
 * KusPubnubMessageEventJsonAdapter.
 */
@JsonClass(generateAdapter = true)
data class KusPubnubMessageEvent(
    val name: KusPubnubMessageEventType? = null,
    val eventType: KusPubnubMessageEventType? = null
)

/**
 * A name not listed here makes Moshi's standard enum adapter throw rather than read as null.
 */
enum class KusPubnubMessageEventType {
    @Json(name = "read")
    READ,

    @Json(name = "merged")
    MERGED,

    @Json(name = "deleted")
    DELETED
}
