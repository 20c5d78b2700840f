/*
 * Holds the per-item values a sort compares, with one case per CollectionSort kind; nulls stand
 * for missing values.
 */
package com.quameren.dashboard.sdk

sealed interface CollectionSortValue {
    data class Time(val value: Long?) : CollectionSortValue
    data class Num(val value: Double?) : CollectionSortValue
    data class Text(val value: String?) : CollectionSortValue
    /**
     * Each variant's value is keyed by name, and a variant's entry may be null.
     */
    data class Metric(
        val selectorId: String,
        val byVariant: Map<String, Double?>,
    ) : CollectionSortValue
}
