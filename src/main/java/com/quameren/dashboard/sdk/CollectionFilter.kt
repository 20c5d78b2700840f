/*
 * tokens() checks the key with CollectionRules.requireKey first, then the Text field validates the
 * column on construction.
 */
package com.quameren.dashboard.sdk

sealed class CollectionFilter private constructor(val key: String) {
    class Tokens(key: String, val field: CollectionField.Text) : CollectionFilter(key)

    companion object {
        fun tokens(key: String, field: String): Tokens {
            CollectionRules.requireKey(key, "filter")
            return Tokens(key, CollectionField.text(field))
        }
    }
}
