package com.dranebex.core.models.chat

class KusCurrentCustomer {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var name: String? = null
    var emails: List<KusEmail>? = null
    var createdBy: String? = null
    var lastMessageUnrespondedTo: String? = null
    @Transient
    var customAttributes: MutableList<KusCustomAttribute>? = mutableListOf()
}

enum class KusCustomAttributeType { Date, String, Double, Bool, Undefined }

/**
 * key names the attribute, and type tells how value is to be read.
 */
class KusCustomAttribute(val key: String, val type: KusCustomAttributeType, val value: Any)

/**
 * What the app tells about the customer. Every part is optional.
 */
data class KusCustomerDescribeAttributes(
    val emails: List<KusEmail>?,
    val phones: List<String>?,
    val urls: List<String>?,
    val custom: Map<String, Any>?
)

data class KusEmail(val email: String)

/**
 * A team member or bot who sends messages.
 */
class KusUser {
    var id: String? = null
    @Transient
    var rawJson: Any? = null
    var displayName: String? = null
    var avatarUrl: String? = null
}
