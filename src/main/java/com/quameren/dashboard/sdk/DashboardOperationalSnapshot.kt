/*
 * Groups automation summaries and recent runs with an optional reconciliation time.
 */
package com.quameren.dashboard.sdk

import java.time.Instant

public data class DashboardOperationalSnapshot(
    public val automations: List<DashboardAutomationSummary>,
    public val recentRuns: List<DashboardRunSummary>,
    public val reconciledAt: Instant?
)
