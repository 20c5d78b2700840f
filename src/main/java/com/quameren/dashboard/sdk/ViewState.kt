/*
 * Holds a dashboard view's page, sort column and direction, filters, offset and search text, and
 * rejects a negative offset or a filter whose key matches a reserved query key.
 */
package com.quameren.dashboard.sdk

/** URL state of a dashboard view. */
data class ViewState(
    val page: String = "",
    val sort: String? = null,
    val direction: SortDirection = SortDirection.ASC,
    val filters: Map<String, List<String>> = emptyMap(),
    val offset: Int = 0,
    val search: String? = null,
) {
    init {
        require(offset >= 0) { "Dashboard offset cannot be negative" }
        // A filter named "q", "sort", "dir" or "offset" would share a key with the view's own
        // query values.
        require(RESERVED_QUERY_KEYS.none { it in filters }) {
            "Dashboard filters cannot use the reserved keys ${RESERVED_QUERY_KEYS.joinToString()}"
        }
    }

    companion object {
        const val QUERY_SEARCH = "q"
        const val QUERY_SORT = "sort"
        const val QUERY_DIRECTION = "dir"
        const val QUERY_OFFSET = "offset"

        val RESERVED_QUERY_KEYS = setOf(QUERY_SEARCH, QUERY_SORT, QUERY_DIRECTION, QUERY_OFFSET)
    }
}
