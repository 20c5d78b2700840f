/*
 * Binds a numeric metric to one variant. The number function requires the map's key set to equal
 * the variant's value set exactly, so every selectable value resolves to a numeric field and no
 * key is left unused.
 */
package com.quameren.dashboard.sdk

class CollectionVariantMetric private constructor(
    val id: String,
    val selector: CollectionVariant,
    val fieldByValue: Map<String, CollectionField.Numeric>,
) {
    companion object {
        /** A numeric measure whose field depends on the value of one variant. */
        fun number(
            id: String,
            selector: CollectionVariant,
            fieldByValue: Map<String, CollectionField.Numeric>,
        ): CollectionVariantMetric {
            CollectionRules.requireKey(id, "metric")
            require(fieldByValue.keys == selector.values.toSet()) {
                "Metric '$id' must map every value of variant '${selector.id}' to a numeric field"
            }
            return CollectionVariantMetric(id, selector, fieldByValue)
        }
    }
}
