/*
 * Defines named sort options, each pairing a key and default direction with either a typed
 * collection field or a variant metric. The subclass constructors are internal, so code outside
 * the module builds sorts only through the companion factories. Each factory passes the key to
 * CollectionRules.requireKey with the "sort" label before building anything. Time, numeric and
 * metric sorts default to descending, and text sorts default to ascending.
 */
package com.quameren.dashboard.sdk

/**
 * The defaultDirection is only a default: each factory lets the caller override it.
 */
sealed class CollectionSort(
    val key: String,
    val defaultDirection: SortDirection,
) {
    class Time internal constructor(
        key: String,
        val field: CollectionField.Time,
        direction: SortDirection,
    ) : CollectionSort(key, direction)

    class Numeric internal constructor(
        key: String,
        val field: CollectionField.Numeric,
        direction: SortDirection,
    ) : CollectionSort(key, direction)

    class Text internal constructor(
        key: String,
        val field: CollectionField.Text,
        direction: SortDirection,
    ) : CollectionSort(key, direction)

    class Metric internal constructor(
        key: String,
        val metric: CollectionVariantMetric,
        direction: SortDirection,
    ) : CollectionSort(key, direction)

    companion object {
        fun instant(
            key: String,
            field: String,
            direction: SortDirection = SortDirection.DESC,
        ): Time {
            // The key check runs before CollectionField.instant is called, so a key that
            // requireKey rejects stops the build before the field name is processed.
            CollectionRules.requireKey(key, "sort")
            return Time(key, CollectionField.instant(field), direction)
        }

        fun number(
            key: String,
            field: String,
            direction: SortDirection = SortDirection.DESC,
        ): Numeric {
            CollectionRules.requireKey(key, "sort")
            return Numeric(key, CollectionField.number(field), direction)
        }

        fun text(
            key: String,
            field: String,
            direction: SortDirection = SortDirection.ASC,
        ): Text {
            CollectionRules.requireKey(key, "sort")
            return Text(key, CollectionField.text(field), direction)
        }

        /**
         * The metric arrives already built, so the key is the only input this factory checks.
         */
        fun metric(
            key: String,
            metric: CollectionVariantMetric,
            direction: SortDirection = SortDirection.DESC,
        ): Metric {
            CollectionRules.requireKey(key, "sort")
            return Metric(key, metric, direction)
        }
    }
}
