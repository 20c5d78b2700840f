package com.quameren.dashboard.sdk

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Everything a workflow may use when composing a publication: a read-only
 * dataset [query] and the render clock.
 */
abstract class PublicationContext internal constructor(
    val renderedAt: Instant,
    val locale: Locale,
    val zoneId: ZoneId,
    /** The data revision of the composition, or null when it is unknown. */
    val dataRevision: Long?,
) {
    /**
     * Params arrive as a List in positional order, copied from the vararg array.
     */
    protected abstract fun executeQuery(label: String?, sql: String, params: List<Any?>): Rows

    /** Runs [sql] with the given positional parameters. */
    fun query(sql: String, vararg params: Any?): Rows = executeQuery(null, sql, params.toList())

    /**
     * As [query], with a non-blank label naming the dataset the rows populate.
     */
    fun queryNamed(label: String, sql: String, vararg params: Any?): Rows {
        // Only the named form checks its label; query passes a null label instead.
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, params.toList())
    }
}
