package com.dranebex.core.models

/**
 * The JSON:API `type` of a resource. Each constant lists the type names it is read from (the
 * adapters' messages name them). KusModelTypeJsonAdapter reads them, and an unknown name reads as
 * null.
 */
enum class KusModelType(vararg val jsonNames: String) {
    SCHEDULE("schedules", "schedule"),
    HOLIDAY("holiday", "holidays"),
    SETTINGS_VERSION("settings_version"),
    TRACKING_TOKEN("tracking_token"),
    USER("user"),
    ASSISTANT("assistant"),
    CHAT_MESSAGE("chat_message"),
    TEMPLATE("template", "message_template"),
    SATISFACTION_RESPONSE("satisfaction_response"),
    SATISFACTION("satisfaction"),
    ATTACHMENT("attachment"),
    KB_ARTICLE("article", "kb_article"),
    KB_CATEGORY("category", "kb_category"),
    KNOWLEDGE_BASE("knowledge_base"),
    CHAT_SESSION("chat_session"),
    CHAT_SETTINGS("chat_settings"),
    CUSTOMER("customer", "current_customer", "current customer"),
    SESSION_STATS("session_stats");

    companion object {
        /**
         * The match is exact and case-sensitive, and the first declared constant wins if two share
         * a name. "current customer" with a space is a name of its own.
         */
        fun fromJsonName(name: String): KusModelType? = entries.firstOrNull { name in it.jsonNames }
    }
}
