/*
 * Holds the limits and patterns that every published artifact must meet, and turns route paths
 * into file paths and links. requireSafePath accepts only relative, lowercase, dash-separated
 * paths of bounded length and depth. outputPath maps a route path to its file, and relativeUrl
 * builds a link from one such file to another.
 */
package com.quameren.dashboard.sdk

object PublicationRules {
    const val CONTRACT_VERSION = 1
    const val ENTRY_FILE = "index.html"
    const val MAX_PARAMETERS = 100
    const val MAX_PARAMETER_CHARS = 2_000

    /** Longest published path, in characters. */
    const val MAX_PATH_CHARS = 200

    /** Most segments a published path may have. */
    const val MAX_PATH_SEGMENTS = 6

    /** Most datasets allowed. */
    const val MAX_DATASETS = 20

    /** The largest number of rows a dataset may carry. */
    const val MAX_DATASET_ROWS = 10_000

    /** The widest dataset, in columns. */
    const val MAX_DATASET_COLUMNS = 64

    const val MAX_DATASET_TITLE_CHARS = 120
    const val MAX_DATASET_DESCRIPTION_CHARS = 1_000
    const val MAX_COLUMN_DESCRIPTION_CHARS = 500
    const val MAX_UNIT_CHARS = 32

    /** Longest row id, in characters. */
    const val MAX_ROW_ID_CHARS = 200

    /** Reserved id; no dataset may use it. */
    const val DATA_CATALOG_ID = "index"

    /** Page ids that are reserved. */
    val RESERVED_DATA_PAGE_IDS: Set<String> = setOf("data", "app")

    /**
     * Regex.matches tests the whole string, so DATASET_ID allows 1-64 characters and forbids a
     * leading dash.
     */
    val PAGE_ID = Regex("[A-Za-z0-9_-]{1,80}")
    val DATASET_ID = Regex("[a-z0-9][a-z0-9-]{0,63}")
    val DATASET_COLUMN = Regex("[a-z][a-z0-9_]{0,63}")

    private val SEGMENT = Regex("[a-z0-9][a-z0-9-]{0,79}")
    /**
     * A name ending in ".html" passes only as the last segment of a path.
     */
    private val HTML_FILE = Regex("[a-z0-9][a-z0-9-]{0,79}\\.html")

    fun requireSafePath(path: String) {
        require(path.isNotBlank() && path.length <= MAX_PATH_CHARS) {
            "A publication path is a bounded non-blank string"
        }
        require(
            path.all { !it.isISOControl() } &&
                !path.contains('\\') &&
                !path.contains('?') &&
                !path.contains('#') &&
                !path.contains('%'),
        ) {
            "A publication path cannot contain control characters, backslashes, " +
                "queries, fragments, or escapes"
        }
        // A leading, trailing or doubled slash would split into an empty segment; the slash checks
        // give a clearer message, and doubled slashes fail the segment pattern below.
        require(!path.startsWith("/") && !path.endsWith("/")) {
            "A publication path is relative and has no trailing slash"
        }

        val segments = path.split('/')
        require(segments.size <= MAX_PATH_SEGMENTS) {
            "A publication path has at most $MAX_PATH_SEGMENTS segments"
        }
        // "." and ".." would also fail SEGMENT; this check just reports them with a specific
        // message.
        segments.forEachIndexed { index, segment ->
            require(segment != "." && segment != "..") {
                "A publication path cannot contain '.' or '..'"
            }
            val isFinalHtmlFile = index == segments.lastIndex && HTML_FILE.matches(segment)
            require(SEGMENT.matches(segment) || isFinalHtmlFile) {
                "Publication path segment '$segment' must use lowercase letters, digits, and dashes"
            }
        }
    }

    fun outputPath(path: String): String {
        requireSafePath(path)
        // "reports/q1" becomes "reports/q1/index.html", while "reports/q1.html" is returned
        // unchanged.
        return if (path.endsWith(".html")) path else "$path/$ENTRY_FILE"
    }

    /** A URL a page at [from] can use to reach [to]. */
    fun relativeUrl(from: String, to: String): String {
        // Only the directories of from matter, so "reports/q1/index.html" gives ["reports", "q1"]
        // and a top-level file gives an empty list.
        val baseParts = from.substringBeforeLast('/', missingDelimiterValue = "")
            .let { if (it.isEmpty()) emptyList() else it.split('/') }
        val targetParts = to.split('/')

        var shared = 0
        // Stopping before targetParts.lastIndex keeps the target's file name out of the shared
        // prefix. From "reports/q1/index.html" to "reports/q2/index.html", shared becomes 1, and
        // the result is "../q2/index.html".
        while (shared < baseParts.size &&
            shared < targetParts.lastIndex &&
            baseParts[shared] == targetParts[shared]
        ) {
            shared++
        }
        // Neither path is validated here. If to is empty and from has no directory, the joined
        // string is empty and ENTRY_FILE is returned instead.
        return buildList {
            repeat(baseParts.size - shared) { add("..") }
            addAll(targetParts.drop(shared))
        }.joinToString("/").ifEmpty { ENTRY_FILE }
    }
}
