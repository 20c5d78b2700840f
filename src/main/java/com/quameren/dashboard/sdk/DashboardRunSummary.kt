package com.quameren.dashboard.sdk

import java.time.Duration
import java.time.Instant

/** Safe run-history projection for dashboard run views. */
public data class DashboardRunSummary(
    public val workflowId: String,
    public val workflowName: String,
    public val runId: String,
    public val status: String,
    public val source: String,
    public val scheduleId: String?,
    public val occurrenceId: String?,
    public val startedAt: Instant,
    public val endedAt: Instant?,
    public val duration: Duration?,
    public val updatedAt: Instant
)
