package com.dranebex.core.models.chat

/**
 * The team's chat settings. availability is "online", "offline" or "disabled";
 * showBrandingIdentifier tells whether the Dranebex watermark shows; the conversations' PubNub
 * channels are read with pubnubSubscribeKey.
 */
class KusChatSettings {
    var id: String? = null
    var teamName: String? = null
    var teamIconUrl: String? = null
    var greeting: String? = null
    var waitingMessage: String? = null
    var offhoursMessage: String? = null
    var offhoursImageUrl: String? = null
    var showBrandingIdentifier: Boolean = false
    /**
     * fetchChatAvailability tells apart only "disabled" and "offline". Null or any other value
     * goes on to the schedule.
     */
    var availability: String? = null
    var pubnubSubscribeKey: String? = null
}
