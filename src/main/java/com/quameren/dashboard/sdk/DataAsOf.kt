package com.quameren.dashboard.sdk

import java.time.Instant

/** When the data behind a render was current: a known instant, or [Unknown]. */
public sealed interface DataAsOf {
    public data class Known(public val instant: Instant) : DataAsOf

    /**
     * dataAsOf(null) pairs this with FreshnessStatus.UNKNOWN.
     */
    public data object Unknown : DataAsOf
}
