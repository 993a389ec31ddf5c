package com.dranebex.core.models

import com.dranebex.core.utils.log.KusLog

/**
 * JSON:API document holding a single resource, with the resources it refers to in included.
 */
class KusObjectBaseModel(
    val data: KusModel? = null,
    val included: List<KusModel>? = null
)

/**
 * JSON:API document holding a list of resources.
 */
class KusArrayBaseModel(
    val data: List<KusModel>? = null,
    val included: List<KusModel>? = null
)

/**
 * One JSON:API resource. The adapters parse attributes into the model and copy id and the
 * relationship ids onto it.
 */
class KusModel(
    val type: KusModelType? = null,
    val id: String? = null,
    val attributes: Map<String, Any?>? = null,
    val relationships: KusRelationships? = null,
    val links: KusLinks? = null
)

/**
 * Relationships in the JSON that are not listed here are skipped by the reflective adapter.
 */
class KusRelationships(
    val sentBy: KusRelationship? = null,
    val template: KusRelationship? = null,
    val dialog: KusRelationship? = null,
    val node: KusRelationship? = null,
    val customer: KusRelationship? = null,
    val mergedTo: KusRelationship? = null,
    val brand: KusRelationship? = null,
    val conversation: KusRelationship? = null,
    val createdBy: KusRelationship? = null,
    val lastMessageUnrespondedTo: KusRelationship? = null,
    val attachments: KusRelationshipList? = null
)

/**
 * A to-one relationship.
 */
class KusRelationship(val data: KusReference? = null)

/**
 * A to-many relationship.
 */
class KusRelationshipList(val data: List<KusReference> = emptyList())

/**
 * type is null when the name is not one that KusModelType knows.
 */
class KusReference(val type: KusModelType? = null, val id: String? = null)

class KusLinks(val related: String? = null)

/**
 * Tells whether every required attribute is present, and logs the ones that are missing.
 */
fun KusModel.checkRequiredValuePresence(requiredProperties: List<String>): Boolean {
    /**
     * An attribute present as JSON null counts as missing, and with no attributes every one is
     * missing. For [hours, timezone] with only hours given, this logs [timezone] and returns
     * false.
     */
    val missing = requiredProperties.filter { attributes?.get(it) == null }
    if (missing.isNotEmpty()) {
        KusLog.kusLogError("$type $id lacks the attributes $missing")
    }
    return missing.isEmpty()
}
