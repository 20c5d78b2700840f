package com.quameren.dashboard.sdk

/** The rows returned by one dashboard query. */
data class Rows(
    /** Output columns of the query. */
    val columns: List<Column>,
    /** Result rows in query order. */
    val rows: List<Row>,
    /** True when the result was cut short. */
    val truncated: Boolean = false,
) {
    /** Number of returned rows. */
    val rowCount: Int get() = rows.size

    val isEmpty: Boolean get() = rows.isEmpty()

    /** Maps each row by column name; column names must be unique. */
    fun records(): List<Map<String, Any?>> {
        val names = columns.map { it.name }
        // Without this check, zip followed by toMap would keep only the last value for a repeated
        // name and drop the others.
        require(names.distinct().size == names.size) {
            "Query columns must have unique names to become records; alias them in SQL"
        }
        return rows.map { row -> names.zip(row.values()).toMap() }
    }

    companion object {
        /**
         * A result with no columns and no rows, and not marked truncated.
         */
        val EMPTY = Rows(emptyList(), emptyList())
    }
}
