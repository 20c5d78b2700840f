/*
 * Records when a render happened, its data's as-of point and its freshness.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

data class RenderMetadata(
    val renderedAt: Instant,
    val dataAsOf: DataAsOf,
    val freshness: FreshnessStatus,
)
