/*
 * Limits and identifier patterns for collections; requireKey checks ids against KEY and the
 * reserved query keys.
 */
package com.quameren.dashboard.sdk

/** Public limits and identifier grammars. */
object CollectionRules {
    const val DEFAULT_PAGE_SIZE: Int = 50
    const val MAX_PAGE_SIZE: Int = 500
    const val DEFAULT_MAX_ROWS: Int = 2_000
    const val MAX_ROWS: Int = 10_000
    const val MAX_VARIANT_VALUES: Int = 20
    const val MAX_FILTER_VALUES: Int = 50
    const val MAX_SEARCH_CHARS: Int = 200
    const val MAX_ID_CHARS: Int = 120

    /**
     * An id of 1–40 characters that starts with a lowercase letter, followed by lowercase letters,
     * digits or hyphens.
     */
    val KEY = Regex("[a-z][a-z0-9-]{0,39}")
    val TOKEN = Regex("[A-Za-z0-9_.:-]{1,80}")
    /**
     * Like TOKEN, but the length limit is MAX_ID_CHARS, which is 120.
     */
    val ROW_ID = Regex("[A-Za-z0-9_.:-]{1,$MAX_ID_CHARS}")

    fun requireKey(key: String, kind: String) {
        require(KEY.matches(key)) { "A collection $kind id must be a lowercase slug of 1-40 characters: '$key'" }
        // A key that matches the pattern is still rejected if it is reserved.
        require(key !in ViewState.RESERVED_QUERY_KEYS) { "A collection $kind id cannot be the reserved key '$key'" }
    }
}
