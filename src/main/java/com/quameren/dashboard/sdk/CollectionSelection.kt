/*
 * Holds the current search, filter values, variant per selector, sort key and direction, and
 * offset; normalizedSearch delegates to CollectionExecutor.
 */
package com.quameren.dashboard.sdk

data class CollectionSelection(
    val search: String,
    val filters: Map<String, List<String>>,
    val variants: Map<String, String>,
    val sortKey: String,
    val direction: SortDirection,
    val offset: Int,
) {
    val normalizedSearch: String get() = CollectionExecutor.normalizeSearch(search)
}
