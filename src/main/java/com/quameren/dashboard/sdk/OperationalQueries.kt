/*
 * Builds dashboard summaries from Ipek's operational tables through a caller-supplied runQuery
 * function, which receives an operation label, SQL and positional parameters. snapshot combines
 * the automation list, the recent-run list and the reconciliation time. Each list query checks its
 * limit first, binds it as the LIMIT parameter, and maps each row with Row helpers. The required
 * helpers throw IllegalArgumentException on missing columns.
 */
package com.quameren.dashboard.sdk

import java.time.Duration
import java.time.Instant

/**
 * Read-only queries over Ipek's operational projection tables.
 */
object OperationalQueries {
    const val DEFAULT_LIMIT = 50
    /**
     * Upper bound enforced by requireLimit.
     */
    private const val MAX_LIMIT = 200

    /**
     * Runs three queries in a fixed order: automations, recent runs, freshness. Because each limit
     * is checked inside its own call, a bad runLimit throws only after the automations query has
     * already run.
     */
    fun snapshot(
        runQuery: (operation: String, sql: String, params: List<Any?>) -> Rows,
        automationLimit: Int,
        runLimit: Int,
    ): DashboardOperationalSnapshot {
        val automations = automations(runQuery, automationLimit)
        val recentRuns = recentRuns(runQuery, runLimit)
        // The result is null unless exactly one row comes back and its value parses as a long. For
        // example, "1500" becomes 1.5 seconds after the epoch, while zero or several rows give
        // null.
        val freshness = runQuery(
            "IPEK_OPERATIONAL_FRESHNESS",
            "SELECT value FROM _ipek_dashboard_projection_meta WHERE key = 'reconciled_at'",
            emptyList(),
        ).rows.singleOrNull()?.string("value")?.toLongOrNull()?.let { Instant.ofEpochMilli(it) }
        return DashboardOperationalSnapshot(
            automations = automations,
            recentRuns = recentRuns,
            reconciledAt = freshness,
        )
    }

    /**
     * Enabled schedules come first. Next come the soonest next_fire_at values, with nulls last
     * through the COALESCE to Long.MAX_VALUE. Ties are broken by case-insensitive name, then by
     * schedule_id, so the order is stable.
     */
    fun automations(
        runQuery: (operation: String, sql: String, params: List<Any?>) -> Rows,
        limit: Int,
    ): List<DashboardAutomationSummary> {
        // Validated before any SQL runs.
        requireLimit(limit)
        // A null or false enabled column both map to false.
        return runQuery(
            "IPEK_AUTOMATIONS",
            """SELECT schedule_id, workflow_id, workflow_name, schedule_name, enabled,
                      next_fire_at, last_fire_at, last_status, rule_summary, updated_at
                   FROM _ipek_automations
                   ORDER BY enabled DESC, COALESCE(next_fire_at, 9223372036854775807),
                            schedule_name COLLATE NOCASE, schedule_id
                   LIMIT ?""",
            listOf(limit),
        ).rows.map { row ->
            DashboardAutomationSummary(
                scheduleId = row.requiredString("schedule_id"),
                workflowId = row.requiredString("workflow_id"),
                workflowName = row.requiredString("workflow_name"),
                scheduleName = row.requiredString("schedule_name"),
                enabled = row.boolean("enabled") == true,
                nextRunAt = row.instant("next_fire_at"),
                lastRunAt = row.instant("last_fire_at"),
                lastRunStatus = row.string("last_status"),
                ruleSummary = row.requiredString("rule_summary"),
                updatedAt = row.requiredInstant("updated_at"),
            )
        }
    }

    /**
     * Returns the newest runs first, with ties ordered by workflow_id and then run_id. A null
     * duration_ms or ended_at stays null.
     */
    fun recentRuns(
        runQuery: (operation: String, sql: String, params: List<Any?>) -> Rows,
        limit: Int,
    ): List<DashboardRunSummary> {
        requireLimit(limit)
        return runQuery(
            "IPEK_RECENT_RUNS",
            """SELECT workflow_id, workflow_name, run_id, status, source, schedule_id,
                      occurrence_id, started_at, ended_at, duration_ms, updated_at
                   FROM _ipek_runs
                   ORDER BY started_at DESC, workflow_id, run_id
                   LIMIT ?""",
            listOf(limit),
        ).rows.map { row ->
            DashboardRunSummary(
                workflowId = row.requiredString("workflow_id"),
                workflowName = row.requiredString("workflow_name"),
                runId = row.requiredString("run_id"),
                status = row.requiredString("status"),
                source = row.requiredString("source"),
                scheduleId = row.string("schedule_id"),
                occurrenceId = row.string("occurrence_id"),
                startedAt = row.requiredInstant("started_at"),
                endedAt = row.instant("ended_at"),
                duration = row.long("duration_ms")?.let { Duration.ofMillis(it) },
                updatedAt = row.requiredInstant("updated_at"),
            )
        }
    }

    private fun requireLimit(limit: Int) {
        // For example, 0 or 201 throws IllegalArgumentException, while 1 and 200 pass.
        require(limit in 1..MAX_LIMIT) { "Operational data limit must be between 1 and $MAX_LIMIT" }
    }

    /**
     * Throws when string(name) yields null, naming the missing column.
     */
    private fun Row.requiredString(name: String): String =
        string(name) ?: throw IllegalArgumentException("Ipek operational data is missing '$name'.")

    /** Reads an epoch-millisecond column as an [Instant], or null. */
    private fun Row.instant(name: String): Instant? =
        long(name)?.let { Instant.ofEpochMilli(it) }

    /**
     * Throws when the column has no long value to convert.
     */
    private fun Row.requiredInstant(name: String): Instant =
        instant(name) ?: throw IllegalArgumentException("Ipek operational data is missing '$name'.")
}
