package com.quameren.dashboard.sdk

/**
 * Thrown when a query result hit the host row cap, so rows were dropped and the result is incomplete.
 */
public class DashboardQueryTruncatedException @JvmOverloads constructor(
    public val label: String?,
    public val returnedRows: Int,
    hint: String =
        "Aggregate or filter in SQL so the whole result fits, or call queryBounded(...) " +
            "with an explicit ORDER BY when a bounded prefix is intended."
) : IllegalStateException(
    "Query ${label?.let { "'$it'" } ?: "(unlabelled)"} returned more rows than the host row cap " +
            "($returnedRows kept), so its result is incomplete. $hint"
)
