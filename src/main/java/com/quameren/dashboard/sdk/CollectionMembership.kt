/*
 * Sealed membership rule whose MetricPositive case wraps a variant metric; metricPositive is its
 * factory.
 */
package com.quameren.dashboard.sdk

sealed class CollectionMembership {
    class MetricPositive(val metric: CollectionVariantMetric) : CollectionMembership()

    companion object {
        fun metricPositive(metric: CollectionVariantMetric): MetricPositive = MetricPositive(metric)
    }
}
