/*
 * Models a single-choice option that has a default. It can only be built through single, which
 * checks the id, the number of values, that each value fully matches CollectionRules.TOKEN, that
 * no value repeats, and that the default is one of the values.
 */
package com.quameren.dashboard.sdk

class CollectionVariant private constructor(
    val id: String,
    val defaultValue: String,
    val values: List<String>,
) {
    companion object {
        /** A single-choice variant whose values are distinct tokens, one of them the default. */
        fun single(id: String, defaultValue: String, values: List<String>): CollectionVariant {
            CollectionRules.requireKey(id, "variant")
            require(values.isNotEmpty() && values.size <= CollectionRules.MAX_VARIANT_VALUES) { "Variant '$id' needs 1-20 values" }
            require(values.distinct().size == values.size && values.all(CollectionRules.TOKEN::matches)) { "Variant '$id' values must be distinct bounded tokens" }
            require(defaultValue in values) { "Variant '$id' default must be one of its values" }
            return CollectionVariant(id, defaultValue, values)
        }
    }
}
