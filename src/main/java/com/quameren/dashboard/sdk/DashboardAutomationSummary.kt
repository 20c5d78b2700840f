package com.quameren.dashboard.sdk

import java.time.Instant

/** Safe scheduler projection for dashboard automation controls. */
public data class DashboardAutomationSummary(
    public val scheduleId: String,
    public val workflowId: String,
    public val workflowName: String,
    public val scheduleName: String,
    public val enabled: Boolean,
    public val nextRunAt: Instant?,
    public val lastRunAt: Instant?,
    public val lastRunStatus: String?,
    public val ruleSummary: String,
    public val updatedAt: Instant
)
