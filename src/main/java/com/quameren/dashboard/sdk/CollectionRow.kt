/*
 * Holds one row with precomputed search text, filter tokens, sort values, and metric values keyed
 * by metric, then by variant.
 */
package com.quameren.dashboard.sdk

class CollectionRow internal constructor(
    val id: String,
    val row: Row,
    val searchText: String,
    val filterTokens: Map<String, Set<String>>,
    val sortValues: Map<String, CollectionSortValue>,
    val metricValues: Map<String, Map<String, Double?>>,
)
