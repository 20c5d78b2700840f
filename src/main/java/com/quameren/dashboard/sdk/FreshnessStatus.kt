package com.quameren.dashboard.sdk

/** How fresh the data behind a render is. */
public enum class FreshnessStatus {
    /**
     * dataAsOf and DashboardData pair FRESH with DataAsOf.Known.
     */
    FRESH,
    UNKNOWN,
}
