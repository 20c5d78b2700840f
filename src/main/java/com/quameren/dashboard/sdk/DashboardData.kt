/*
 * Wraps the datasets a dashboard's SQL returned, together with their as-of time and freshness. Its
 * init block rejects payloads over PublicationRules.MAX_DATASETS and payloads with repeated
 * dataset ids. The secondary constructor derives both timing fields from a nullable Instant.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

/**
 * The result of a dashboard's SQL.
 *
 * [datasets] contains at most 20 datasets, and dataset ids are unique within a payload.
 */
public class DashboardData(
    public val datasets: List<PublicationDataset>,
    public val dataAsOf: DataAsOf,
    public val freshness: FreshnessStatus
) {
    /**
     * A null asOf gives DataAsOf.Unknown with UNKNOWN freshness. A non-null asOf gives Known with
     * FRESH, unless a freshness is passed explicitly.
     */
    public constructor(
        datasets: List<PublicationDataset>,
        asOf: Instant?,
        freshness: FreshnessStatus? = null
    ) : this(
        datasets,
        asOf?.let { DataAsOf.Known(it) } ?: DataAsOf.Unknown,
        freshness ?: if (asOf == null) FreshnessStatus.UNKNOWN else FreshnessStatus.FRESH
    )

    init {
        require(datasets.size <= PublicationRules.MAX_DATASETS) {
            "A dashboard may return at most 20 datasets."
        }

        // Counts each id and takes the first one that occurs more than once, so ids a, b, a report
        // 'a'.
        val duplicateDatasetId = datasets
            .groupingBy { it.id }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .firstOrNull()

        require(duplicateDatasetId == null) { "Dataset '$duplicateDatasetId' is returned more than once." }
    }

    public companion object {
        public val EMPTY: DashboardData = DashboardData(emptyList(), DataAsOf.Unknown, FreshnessStatus.UNKNOWN)
    }
}
