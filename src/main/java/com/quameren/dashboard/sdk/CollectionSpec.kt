/*
 * Describes a collection's rows, search fields, variants, variant-driven metrics, filters, sorts,
 * paging limits and membership rules. The init block checks that these fit together and throws
 * IllegalArgumentException at the first broken rule. Metrics, metric sorts and membership rules
 * must point at instances already held in this spec's own lists. Once built, the spec is read by
 * key: its default sort, or a sort or variant looked up by its key or id.
 */
package com.quameren.dashboard.sdk

/** A read-only collection contract, validated when it is constructed. */
class CollectionSpec(
    val id: String,
    val rowId: CollectionField.Text,
    val search: List<CollectionField.Text> = emptyList(),
    val variants: List<CollectionVariant> = emptyList(),
    val metrics: List<CollectionVariantMetric> = emptyList(),
    val filters: List<CollectionFilter> = emptyList(),
    val sorts: List<CollectionSort>,
    val defaultSort: String,
    val pageSize: Int = CollectionRules.DEFAULT_PAGE_SIZE,
    val maxRows: Int = CollectionRules.DEFAULT_MAX_ROWS,
    val membership: List<CollectionMembership> = emptyList(),
) {
    init {
        CollectionRules.requireKey(id, "collection")
        require(sorts.isNotEmpty()) { "Collection '$id' needs at least one sort" }
        require(sorts.map { it.key }.distinct().size == sorts.size) { "Collection '$id' sort keys must be unique" }
        // This check means defaultSortSpec below always finds a match; without it, its first()
        // would throw NoSuchElementException.
        require(sorts.any { it.key == defaultSort }) { "Collection '$id' default sort '$defaultSort' is not declared" }
        // Filter keys and variant ids share one namespace, so a filter may not reuse a variant's
        // id; both are read from the same query parameters.
        val queryIds = filters.map { it.key } + variants.map { it.id }
        require(queryIds.distinct().size == queryIds.size) { "Collection '$id' filter keys and variant ids must be unique" }
        require(metrics.map { it.id }.distinct().size == metrics.size) { "Collection '$id' metric ids must be unique" }
        // Neither CollectionVariant nor CollectionVariantMetric overrides equals, so these checks
        // compare instances. A metric's selector must be the very object listed in variants, and
        // each referenced metric must be one held in metrics. An equal-looking copy fails.
        metrics.forEach { metric ->
            require(variants.any { it == metric.selector }) { "Collection '$id' metric '${metric.id}' uses an undeclared variant" }
        }
        sorts.filterIsInstance<CollectionSort.Metric>().forEach { sort ->
            require(metrics.any { it == sort.metric }) { "Collection '$id' sort '${sort.key}' uses an undeclared metric" }
        }
        membership.forEach { rule ->
            when (rule) {
                is CollectionMembership.MetricPositive -> require(metrics.any { it == rule.metric }) {
                    "Collection '$id' membership uses an undeclared metric"
                }
            }
        }
        require(pageSize in 1..CollectionRules.MAX_PAGE_SIZE) { "Collection '$id' page size must be 1-500" }
        require(maxRows in 1..CollectionRules.MAX_ROWS) { "Collection '$id' maxRows must be 1-10000" }
    }

    val defaultSortSpec: CollectionSort get() = sorts.first { it.key == defaultSort }
    /**
     * These lookups return null for an undeclared key. The uniqueness checks in init make the
     * first match the only one.
     */
    fun sort(key: String): CollectionSort? = sorts.firstOrNull { it.key == key }
    fun variant(id: String): CollectionVariant? = variants.firstOrNull { it.id == id }
}
