/*
 * Wraps one collection row with its rank and renders its markup. In publication mode it emits
 * every filter, sort and metric value as data attributes and writes a span per metric variant,
 * hiding the ones that are not selected. In preview it renders only the value for the current
 * selection. The chosen variant is read from collection.selection.variants, keyed by the metric's
 * selector id.
 */
package com.quameren.dashboard.sdk

import kotlinx.html.FlowContent
import kotlinx.html.span

class CollectionItem internal constructor(
    val collection: Collection,
    val entry: CollectionRow,
    val rank: Int,
) {
    val id: String get() = entry.id
    val row: Row get() = entry.row

    /** Framework attributes for custom item chrome. */
    val attributes: Map<String, String>
        get() = buildMap {
            put("data-ipek-item", "")
            put("data-ipek-id", entry.id)
            // Outside publication mode, only the item marker and the id are set.
            if (collection.host.publication) {
                if (collection.spec.search.isNotEmpty()) put("data-ipek-search-text", entry.searchText)
                // Tokens are sorted and joined with spaces, so set order doesn't change the value;
                // for example {"b","a"} gives "a b".
                entry.filterTokens.forEach { (id, values) ->
                    put("data-ipek-filter-$id", values.sorted().joinToString(" "))
                }
                entry.sortValues.forEach { (id, value) ->
                    when (value) {
                        is CollectionSortValue.Num -> value.value?.let { put("data-ipek-sort-$id", formatNumber(it)) }
                        is CollectionSortValue.Time -> value.value?.let { put("data-ipek-sort-$id", it.toString()) }
                        is CollectionSortValue.Text -> value.value?.let { put("data-ipek-sort-$id", it) }
                        is CollectionSortValue.Metric -> value.byVariant.forEach { (variant, sortValue) ->
                            sortValue?.let { put("data-ipek-sort-$id-$variant", formatNumber(it)) }
                        }
                    }
                }
                entry.metricValues.forEach { (metricId, byVariant) ->
                    byVariant.forEach { (variant, value) ->
                        value?.let { put("data-ipek-metric-$metricId-$variant", formatNumber(it)) }
                    }
                }
            }
        }

    /**
     * getValue throws if the selection has no entry for the selector id; the result is null when
     * the row lacks the metric or that variant.
     */
    fun metricValue(metric: CollectionVariantMetric): Double? =
        entry.metricValues[metric.id]?.get(collection.selection.variants.getValue(metric.selector.id))

    /** Renders every variant value in publication and only the current value in preview. */
    fun metric(content: FlowContent, metric: CollectionVariantMetric, block: FlowContent.(Double?) -> Unit) {
        // Matches by identity, so an equal but different metric instance is rejected.
        require(collection.spec.metrics.any { it === metric }) { "Metric '${metric.id}' is not declared on collection '${collection.spec.id}'" }
        if (!collection.host.publication) {
            content.block(metricValue(metric))
            return
        }
        val current = collection.selection.variants.getValue(metric.selector.id)
        metric.selector.values.forEach { variant ->
            content.span {
                attributes["data-ipek-variant-value"] = "${metric.selector.id}:$variant"
                // Every variant is rendered, so the client can reveal another one without
                // re-rendering.
                if (variant != current) attributes["hidden"] = "hidden"
                block(entry.metricValues[metric.id]?.get(variant))
            }
        }
    }

    fun rank(content: FlowContent, className: String = "num") {
        content.span(className) {
            attributes["data-ipek-rank"] = ""
            +rank.toString()
        }
    }

    /**
     * Whole numbers print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". Infinities fall
     * through to toString, and so does NaN, because rint(NaN) never equals NaN.
     */
    private fun formatNumber(value: Double): String =
        if (value == Math.rint(value) && !value.isInfinite()) value.toLong().toString() else value.toString()
}
