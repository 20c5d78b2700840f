/*
 * Describes one published table and checks its shape when it is built: an id, a title, an optional
 * description, declared columns, a key column and an optional route that turns a row into a route
 * state. Rows come either as a fixed list, whose size is checked during construction, or from a
 * source function that runs on first access of rows, where the same size limit is then applied.
 */
package com.quameren.dashboard.sdk

class PublicationDataset private constructor(
    val id: String,
    val title: String,
    val description: String,
    val idColumn: String,
    val columns: List<PublicationColumn>,
    private val rowSource: () -> List<Map<String, Any?>>,
    rowCount: Int?,
    val route: ((Map<String, Any?>) -> DashboardRouteState)?,
) {
    /**
     * Kotlin lazy runs rowSource at most once on success; if the row-count check throws, nothing
     * is cached and the next access calls the source again.
     */
    val rows: List<Map<String, Any?>> by lazy {
        rowSource().also { requireRowCount(it.size) }
    }

    /** Publishes a fixed list of rows; their count is checked up front. */
    constructor(
        id: String,
        title: String,
        description: String = "",
        idColumn: String,
        columns: List<PublicationColumn>,
        rows: List<Map<String, Any?>>,
        route: ((Map<String, Any?>) -> DashboardRouteState)? = null,
    ) : this(id, title, description, idColumn, columns, { rows }, rows.size, route)

    /**
     * Reads its rows only when [rows] is first accessed. The row-count limit is
     * enforced after the source returns.
     */
    constructor(
        id: String,
        title: String,
        description: String = "",
        idColumn: String,
        columns: List<PublicationColumn>,
        rowSource: () -> List<Map<String, Any?>>,
        route: ((Map<String, Any?>) -> DashboardRouteState)? = null,
    ) : this(id, title, description, idColumn, columns, rowSource, null, route)

    /**
     * The checks run in this order and the first failure throws IllegalArgumentException. For
     * example, id "sales-2024" passes, while "index" and "-sales" are rejected.
     */
    init {
        require(PublicationRules.DATASET_ID.matches(id) && id != PublicationRules.DATA_CATALOG_ID) {
            "Dataset id '$id' must be 1-64 lowercase letters, digits or dashes, start with a " +
                "letter or digit, and not be '${PublicationRules.DATA_CATALOG_ID}'"
        }
        require(title.isNotBlank() && title.length <= PublicationRules.MAX_DATASET_TITLE_CHARS) {
            "Dataset '$id' needs a title of 1-${PublicationRules.MAX_DATASET_TITLE_CHARS} characters"
        }
        require(description.length <= PublicationRules.MAX_DATASET_DESCRIPTION_CHARS) {
            "Dataset '$id' has a description over ${PublicationRules.MAX_DATASET_DESCRIPTION_CHARS} characters"
        }
        require(columns.size in 1..PublicationRules.MAX_DATASET_COLUMNS) {
            "Dataset '$id' needs 1-${PublicationRules.MAX_DATASET_COLUMNS} columns"
        }
        // A duplicate name shrinks the distinct list, so two columns named "region" fail here.
        require(columns.map { it.name }.distinct().size == columns.size) {
            "Dataset '$id' declares a column twice"
        }
        // The key must be one of the declared columns, and only TEXT or INTEGER keys are accepted.
        val key = columns.find { it.name == idColumn }
            ?: throw IllegalArgumentException("Dataset '$id' idColumn '$idColumn' is not one of its columns")
        require(key.type == PublicationColumnType.TEXT || key.type == PublicationColumnType.INTEGER) {
            "Dataset '$id' idColumn '$idColumn' must be a TEXT or INTEGER column"
        }
        // A fixed list passes its size here; a row source passes null, so its limit is checked
        // only when rows is first read.
        rowCount?.let(::requireRowCount)
    }

    private fun requireRowCount(count: Int) {
        require(count <= PublicationRules.MAX_DATASET_ROWS) {
            "Dataset '$id' has $count rows; the limit is ${PublicationRules.MAX_DATASET_ROWS}. " +
                "Aggregate or narrow it."
        }
    }
}
