/*
 * Turns query result rows into precomputed, comparable rows, and turns a raw view state into a
 * canonical selection that is then applied to filter, order and page those rows. The usual flow is
 * to call rows() once per result, call selection() for each request, and pass both to apply().
 * apply() uses isMember() and comparator(), which read only the values rows() precomputed.
 * queryParameters() and encodeQuery() turn a selection back into URL state. There is no mutable
 * shared state, only constant regex and character tables.
 */
package com.quameren.dashboard.sdk

import java.text.Normalizer

/** The v1 view contract. */
object CollectionExecutor {
    const val CONTRACT_VERSION = 1

    /** Build the comparable rows.  Metric values are read with double(),
     *  metric membership uses the same value. */
    fun rows(spec: CollectionSpec, rows: Rows): List<CollectionRow> {
        // A truncated result would silently hide rows from search, filtering and sorting, so it is
        // rejected instead of shown partially.
        require(!rows.truncated) {
            "Collection '${spec.id}' received a truncated result; narrow the query or raise the limit"
        }
        require(rows.rowCount <= spec.maxRows) {
            "Collection '${spec.id}' has ${rows.rowCount} rows but allows at most ${spec.maxRows}"
        }

        // Local to each call, so ids only need to be unique within one result.
        val seen = HashSet<String>()
        return rows.rows.map { row ->
            val id = row.string(spec.rowId.column)?.trim().orEmpty()
            // Null, blank, overlong and non-token ids all fail here, because the id is the final
            // tie-breaker in ordering.
            require(id.isNotEmpty() && id.length <= CollectionRules.MAX_ID_CHARS && CollectionRules.ROW_ID.matches(id)) {
                "Collection '${spec.id}' row id '${id.take(40)}' must be a bounded token"
            }
            require(seen.add(id)) { "Collection '${spec.id}' has a duplicate row id '$id'" }
            // Null search columns contribute empty text. For example, "Café" and " Bar " join and
            // normalize to "cafe bar".
            val searchText = normalizeSearch(spec.search.joinToString(" ") { row.string(it.column).orEmpty() })
            val filterTokens = LinkedHashMap<String, Set<String>>()
            for (filter in spec.filters) when (filter) {
                is CollectionFilter.Tokens -> filterTokens[filter.key] = tokens(row.string(filter.field.column))
            }
            val sortValues = LinkedHashMap<String, CollectionSortValue>()
            // Each sort key's value is computed up front so the comparator never reads raw
            // columns. A metric sort keeps every variant's value, so the active variant is picked
            // only at compare time.
            for (sort in spec.sorts) sortValues[sort.key] = when (sort) {
                is CollectionSort.Numeric -> CollectionSortValue.Num(row.double(sort.field.column))
                is CollectionSort.Time -> CollectionSortValue.Time(row.long(sort.field.column))
                is CollectionSort.Text -> CollectionSortValue.Text(row.string(sort.field.column)?.let(::normalizeSearch))
                is CollectionSort.Metric -> CollectionSortValue.Metric(
                    sort.metric.selector.id,
                    metricValues(row, sort.metric),
                )
            }
            // Keyed by metric id, then by variant value; membership reads from here.
            val metricValues = LinkedHashMap<String, Map<String, Double?>>()
            for (metric in spec.metrics) metricValues[metric.id] = metricValues(row, metric)
            CollectionRow(id, row, searchText, filterTokens, sortValues, metricValues)
        }
    }

    /** Parse a raw view state into a canonical selection.  Invalid filter
     *  values are dropped; unknown variant values degrade to the default. */
    fun selection(spec: CollectionSpec, viewState: ViewState): CollectionSelection {
        // Only trimmed and truncated here; normalization happens through the selection's
        // normalizedSearch.
        val search = viewState.search?.trim().orEmpty().take(CollectionRules.MAX_SEARCH_CHARS)
        // Only keys the spec declares survive. Non-token values are dropped, values are
        // de-duplicated and capped, and keys left empty are removed so they do not constrain the
        // result.
        val filters = spec.filters
            .associate { filter ->
                filter.key to (viewState.filters[filter.key] ?: emptyList())
                    .filter { CollectionRules.TOKEN.matches(it) }
                    .distinct()
                    .take(CollectionRules.MAX_FILTER_VALUES)
            }
            .filterValues { it.isNotEmpty() }
        // Variant choices travel in the filters map under the variant id, and only the first value
        // counts.
        val variants = spec.variants.associate { variant ->
            val raw = viewState.filters[variant.id]?.firstOrNull()
            variant.id to (raw?.takeIf { it in variant.values } ?: variant.defaultValue)
        }
        // When the sort key is absent or unrecognized, both the sort key and the direction fall
        // back to the spec defaults. The requested direction is honoured only alongside a known
        // sort.
        val sort = viewState.sort?.let(spec::sort)
        return CollectionSelection(
            search = search,
            filters = filters,
            variants = variants,
            sortKey = sort?.key ?: spec.defaultSort,
            direction = if (sort != null) viewState.direction else spec.defaultSortSpec.defaultDirection,
            offset = viewState.offset.coerceAtLeast(0),
        )
    }

    fun defaultSelection(spec: CollectionSpec): CollectionSelection = selection(spec, ViewState())

    /** Filters, orders and pages the rows for a selection. */
    fun apply(spec: CollectionSpec, rows: List<CollectionRow>, selection: CollectionSelection): CollectionResult {
        // Matching is by substring and every term must appear, so "ca ba" matches "cafe bar".
        val searchTerms = selection.normalizedSearch.split(' ').filter(String::isNotEmpty)
        val matches = rows.asSequence()
            .filter { row -> searchTerms.all { it in row.searchText } }
            .filter { row ->
                selection.filters.all { (key, values) ->
                    val rowTokens = row.filterTokens[key].orEmpty()
                    // Values for one key are OR-ed, while separate keys are AND-ed by all().
                    values.any { it in rowTokens }
                }
            }
            .filter { row -> isMember(spec, row, selection) }
            .sortedWith(comparator(spec, selection))
            .toList()

        val pageSize = spec.pageSize
        // This is the start of the last page. For example, 25 matches with a pageSize of 10 give
        // (24 / 10) * 10 = 20, so an offset of 37 becomes 20. Offsets that are not on a page
        // boundary and are below that value are kept as they are.
        val lastOffset = if (matches.isEmpty()) 0 else ((matches.size - 1) / pageSize) * pageSize
        return CollectionResult(
            filtered = matches,
            offset = selection.offset.coerceAtMost(lastOffset),
            pageSize = pageSize,
            total = rows.size,
        )
    }

    /** Membership under the current selection. */
    fun isMember(spec: CollectionSpec, row: CollectionRow, selection: CollectionSelection): Boolean =
        spec.membership.all { membership ->
            when (membership) {
                is CollectionMembership.MetricPositive ->
                    (row.metricValues[membership.metric.id]?.get(selection.variants.getValue(membership.metric.selector.id))
                        ?: 0.0) > 0.0
            }
        }

    /** Total order: the sort value (missing values last), then row id
     *  ascending to break ties. */
    fun comparator(spec: CollectionSpec, selection: CollectionSelection): Comparator<CollectionRow> {
        // Direction only flips the comparison of present values. Nulls stay last, and the id
        // tie-break stays ascending.
        val descending = selection.direction == SortDirection.DESC
        return Comparator { a, b ->
            val va = comparable(a.sortValues.getValue(selection.sortKey), selection)
            val vb = comparable(b.sortValues.getValue(selection.sortKey), selection)
            val byValue = when {
                va == null && vb == null -> 0
                va == null -> 1
                vb == null -> -1
                else -> {
                    @Suppress("UNCHECKED_CAST")
                    val ordered = (va as Comparable<Any?>).compareTo(vb)
                    if (descending) -ordered else ordered
                }
            }
            if (byValue != 0) byValue else a.id.compareTo(b.id)
        }
    }

    /** The URL state for a selection: keys sorted, defaults omitted, no
     *  version.  `offset` is written only when positive. */
    fun queryParameters(
        spec: CollectionSpec,
        selection: CollectionSelection,
        offset: Int = selection.offset,
    ): Map<String, List<String>> {
        val out = sortedMapOf<String, List<String>>()
        if (selection.search.isNotEmpty()) out["q"] = listOf(selection.search)
        for ((key, values) in selection.filters) {
            if (values.isNotEmpty()) out[key] = values
        }
        for ((key, value) in selection.variants) {
            // Variants equal to their default are left out of the URL.
            if (value != spec.variant(key)?.defaultValue) out[key] = listOf(value)
        }
        val defaultSort = spec.defaultSortSpec
        // Sort and direction are written as a pair whenever either one differs from the default.
        if (selection.sortKey != defaultSort.key || selection.direction != defaultSort.defaultDirection) {
            out["sort"] = listOf(selection.sortKey)
            out["dir"] = listOf(selection.direction.queryValue)
        }
        // The offset argument lets callers build links to other pages without copying the
        // selection.
        if (offset > 0) out["offset"] = listOf(offset.toString())
        return out
    }

    /**
     * NFKD splits accented letters into base letters plus combining marks, and the range U+0300 to
     * U+036F drops those marks. Runs of whitespace then collapse to single spaces.
     */
    fun normalizeSearch(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD)
            .filter { it.code !in 0x0300..0x036F }
            .lowercase()
            .trim()
            .split(WHITESPACE)
            .filter(String::isNotEmpty)
            .joinToString(" ")

    /**
     * A null or blank input gives an empty set.
     */
    fun tokens(text: String?): Set<String> =
        (text ?: "").split(WHITESPACE).filter(String::isNotEmpty).toSet()

    /** Letters, digits and -_.!~*'() stay literal; everything else (including
     *  the space) is percent-encoded over UTF-8 with uppercase hex. */
    fun encodeComponent(text: String): String = buildString {
        // Encoding works per UTF-8 byte, so "é" becomes "%C3%A9" and a space becomes "%20".
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            val value = byte.toInt() and 0xFF
            // Bytes of 128 or more are always escaped, which keeps multibyte characters from being
            // treated as literals.
            if (value < 128 && value.toChar() in UNRESERVED) {
                append(value.toChar())
            } else {
                append('%').append(HEX[value shr 4]).append(HEX[value and 0x0F])
            }
        }
    }

    /**
     * Keys are sorted, and a key is repeated once for each of its values, for example "a=1&a=2".
     */
    fun encodeQuery(parameters: Map<String, List<String>>): String =
        parameters.toSortedMap().entries.joinToString("&") { (key, values) ->
            values.joinToString("&") { encodeComponent(key) + "=" + encodeComponent(it) }
        }

    private val WHITESPACE = Regex("\\s+")
    private val UNRESERVED = (('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_', '.', '!', '~', '*', '\'', '(', ')')).toSet()
    private const val HEX = "0123456789ABCDEF"

    /**
     * Produces one value per variant value, and a value is null where the column is null.
     */
    private fun metricValues(row: Row, metric: CollectionVariantMetric): Map<String, Double?> =
        metric.fieldByValue.mapValues { (_, field) ->
            row.double(field.column)
        }

    /**
     * A metric resolves to the value for the currently selected variant, or null when that variant
     * or its value is missing.
     */
    private fun comparable(value: CollectionSortValue, selection: CollectionSelection): Comparable<*>? = when (value) {
        is CollectionSortValue.Num -> value.value
        is CollectionSortValue.Time -> value.value
        is CollectionSortValue.Text -> value.value
        is CollectionSortValue.Metric -> selection.variants[value.selectorId]?.let { value.byVariant[it] }
    }
}
