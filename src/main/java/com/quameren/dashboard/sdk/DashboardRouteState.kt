/*
 * Holds a dashboard page id plus multi-valued route parameters and checks them against
 * PublicationRules limits on construction. It also derives a canonical string key from them.
 */
package com.quameren.dashboard.sdk

public data class DashboardRouteState(
    public val page: String,
    public val parameters: Map<String, List<String>> = emptyMap()
) {
    init {
        require(PublicationRules.PAGE_ID.matches(page)) {
            "A dashboard page id must contain 1-80 letters, " +
                "digits, dashes, or underscores"
        }
        require(parameters.size <= PublicationRules.MAX_PARAMETERS) {
            "Too many route parameters"
        }
        // Each key must be non-blank and each value list non-empty, and the key and every value
        // must stay within MAX_PARAMETER_CHARS.
        for ((key, values) in parameters) {
            require(key.isNotBlank() && key.length <= PublicationRules.MAX_PARAMETER_CHARS) {
                "Route parameter keys are bounded non-blank strings"
            }
            require(values.isNotEmpty() && values.all { it.length <= PublicationRules.MAX_PARAMETER_CHARS }) {
                "Route parameter '$key' needs bounded values"
            }
        }
    }

    /** The page id followed by every parameter value, sorted by key and separated by the unit separator. */
    public fun canonicalKey(): String = buildString {
        append(page)
        parameters.toSortedMap().forEach { (key, values) ->
            values.forEach { append('\u001F').append(key).append('=').append(it) }
        }
    }
}
