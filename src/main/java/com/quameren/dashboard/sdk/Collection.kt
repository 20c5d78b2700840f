/*
 * Renders one collection of rows into kotlinx.html: a GET form of controls, sort links, a root
 * section whose data attributes spell out the collection's contract, the items, and the count,
 * empty notice and pagination. The result is computed once, when the object is built, by
 * CollectionExecutor from the spec, all rows and the current selection, and every control reads
 * that selection to mark what is chosen. Links go through url, which passes the page and the
 * executor's query parameters to the host, so links and form fields use the same parameter names.
 * searchInput, filterSelect, variantSelect and applyButton write into a FORM, such as the one
 * controls hands to its block.
 */
package com.quameren.dashboard.sdk

import kotlinx.html.FORM
import kotlinx.html.FlowContent
import kotlinx.html.FormMethod
import kotlinx.html.InputType
import kotlinx.html.Tag
import kotlinx.html.a
import kotlinx.html.classes
import kotlinx.html.form
import kotlinx.html.input
import kotlinx.html.label
import kotlinx.html.nav
import kotlinx.html.option
import kotlinx.html.p
import kotlinx.html.section
import kotlinx.html.select
import kotlinx.html.span

/**
 * One declared collection inside a page being rendered.
 *
 * Controls submit a real GET form whose field names are the contract's own
 * (`q`, the filter keys, `sort`, `dir`).
 */
class Collection internal constructor(
    internal val host: CollectionHost,
    val spec: CollectionSpec,
    val page: String,
    private val rows: List<CollectionRow>,
    val selection: CollectionSelection,
) {
    /** The fully derived result; a renderer reads it and never recomputes. */
    val result: CollectionResult = CollectionExecutor.apply(spec, rows, selection)

    /**
     * The rows to render into the DOM. A publication page renders every row
     * in the default order; an interactive page renders only the current
     * result page.
     */
    private val rendered: List<CollectionRow>
        get() = if (host.publication) {
            // Uses all rows, not the filtered result, sorted with the comparator for the spec's
            // default selection, so the current search, filters and sort do not change this order.
            rows.sortedWith(CollectionExecutor.comparator(spec, CollectionExecutor.defaultSelection(spec)))
        } else {
            // The current page of the result, already filtered, sorted and cut to the offset by
            // the executor.
            result.page
        }

    /** The page URL for this collection at the given offset and sort. */
    fun url(
        offset: Int = selection.offset,
        sortKey: String = selection.sortKey,
        direction: SortDirection = selection.direction,
    ): String = host.pageUrl(
        page,
        CollectionExecutor.queryParameters(
            spec,
            selection.copy(sortKey = sortKey, direction = direction),
            offset,
        ),
    )

    /**
     * The controls for this collection, as a real GET form. The sort is
     * carried by hidden fields rather than a select because sorting is a
     * link (see [sortLink]).
     */
    fun controls(content: FlowContent, className: String = "filters", block: FORM.() -> Unit) {
        content.form {
            this.method = FormMethod.get
            this.classes = setOf(className)
            attributes["data-ipek-controls"] = spec.id
            // True when the key or the direction differs from the spec's default sort. For
            // example, with a default of name ascending, a selection of name descending counts as
            // overridden.
            val isOverridden = selection.sortKey != spec.defaultSortSpec.key ||
                selection.direction != spec.defaultSortSpec.defaultDirection
            // Sorting is otherwise carried only in links, so these hidden fields keep an
            // overridden sort when the form is submitted; for the default sort both submit empty
            // values.
            input {
                type = InputType.hidden
                name = "sort"
                value = if (isOverridden) selection.sortKey else ""
            }
            input {
                type = InputType.hidden
                name = "dir"
                value = if (isOverridden) selection.direction.queryValue else ""
            }
            // The caller's fields come after the two hidden sort fields.
            block()
        }
    }

    /** The search field. */
    fun searchInput(form: FORM, placeholder: String = "Search", cssClass: String? = null) {
        // Throws IllegalArgumentException while rendering when the spec declares no search fields.
        require(spec.search.isNotEmpty()) { "Collection '${spec.id}' declares no search fields" }
        with(form) {
            input {
                type = InputType.text
                name = "q"
                if (cssClass != null) classes = setOf(cssClass)
                attributes["data-ipek-search-target"] = spec.id
                this.placeholder = placeholder
                // Prefilled with the current search, so submitting the form again keeps it.
                value = selection.search
            }
        }
    }

    /** A single-select declared column filter. */
    fun filterSelect(
        form: FORM,
        key: String,
        options: List<Pair<String, String>>,
        labelText: String,
        allText: String = "All",
    ) {
        // An unknown filter key throws IllegalArgumentException before any markup is written.
        val filter = spec.filters.firstOrNull { it.key == key }
            ?: throw IllegalArgumentException("Collection '${spec.id}' declares no filter '$key'")
        // Only the first selected value is shown. A missing key or an empty list gives null, which
        // selects the "All" option.
        val current = selection.filters[filter.key]?.firstOrNull()
        with(form) {
            label {
                classes = setOf("field")
                span {
                    classes = setOf("dim")
                    +labelText
                }
                select {
                    name = filter.key
                    attributes["data-ipek-filter-target"] = spec.id
                    attributes["data-ipek-filter-key"] = filter.key
                    option {
                        // The "All" option submits an empty value for the filter key.
                        value = ""
                        selected = current == null
                        +allText
                    }
                    // Each option value is checked as it is rendered; one that fails
                    // CollectionRules.TOKEN throws from require.
                    options.forEach { (optionValue, optionText) ->
                        require(CollectionRules.TOKEN.matches(optionValue)) {
                            "Filter option '$optionValue' must be a bounded token"
                        }
                        option {
                            value = optionValue
                            selected = optionValue == current
                            +optionText
                        }
                    }
                }
            }
        }
    }

    /**
     * The presentation control that switches between a contract's declared
     * presentations. Its options must be exactly the contract's own values.
     */
    fun variantSelect(form: FORM, key: String, options: List<Pair<String, String>>, labelText: String) {
        val variant = spec.variant(key)
            ?: throw IllegalArgumentException("Collection '${spec.id}' declares no variant '$key'")
        // Compared as sets, so order and duplicates do not matter, but any missing or extra value
        // throws. With declared values grid and list, the options list then grid pass, while grid
        // alone fails.
        require(options.map { it.first }.toSet() == variant.values.toSet()) {
            "Variant '$key' options must cover exactly its declared values"
        }
        // getValue throws when the selection has no entry for this variant, so the selection must
        // hold a value for it. Unlike filterSelect, there is no empty "All" option.
        val current = selection.variants.getValue(variant.id)
        with(form) {
            label {
                classes = setOf("field")
                span {
                    classes = setOf("dim")
                    +labelText
                }
                select {
                    name = variant.id
                    attributes["data-ipek-variant-target"] = spec.id
                    attributes["data-ipek-variant-key"] = variant.id
                    options.forEach { (optionValue, optionText) ->
                        option {
                            value = optionValue
                            selected = optionValue == current
                            +optionText
                        }
                    }
                }
            }
        }
    }

    /** The form's own submit button. */
    fun applyButton(form: FORM, text: String = "Apply", cssClass: String = "action") {
        with(form) {
            // The submit input has no name, so it adds no query parameter.
            input {
                type = InputType.submit
                classes = setOf(cssClass)
                value = text
            }
        }
    }

    /**
     * A sort control, rendered as a link to the sorted page. Choosing the
     * active sort again flips its direction.
     */
    fun sortLink(content: FlowContent, key: String, label: String, cssClass: String = "chip") {
        val sort = spec.sort(key)
            ?: throw IllegalArgumentException("Collection '${spec.id}' declares no sort '$key'")
        // A link is active when its key is the selected sort key. For example, if date is active
        // and descending, its link asks for ascending; an inactive sort starts at its own default
        // direction.
        val isActive = selection.sortKey == sort.key
        val direction = if (isActive) selection.direction.flipped() else sort.defaultDirection
        // The offset is reset to 0, so a new sort starts on the first page.
        content.a(
            href = url(offset = 0, sortKey = sort.key, direction = direction),
            classes = if (isActive) "$cssClass accent" else cssClass,
        ) {
            attributes["data-ipek-sort-target"] = spec.id
            attributes["data-ipek-sort-key"] = sort.key
            attributes["data-ipek-sort-direction"] = direction.queryValue
            if (isActive) attributes["aria-current"] = "true"
            +label
        }
    }

    /**
     * The collection's root section with its contract attributes, followed by
     * the result count, the empty notice and the pagination.
     */
    fun region(content: FlowContent, className: String = "collection", block: FlowContent.() -> Unit) {
        content.section {
            classes = setOf(className)
            attributes["data-ipek-collection"] = spec.id
            attributes["data-ipek-contract"] = CollectionExecutor.CONTRACT_VERSION.toString()
            attributes["data-ipek-page-size"] = spec.pageSize.toString()
            // The total counts every row given to the collection, not just the filtered ones.
            attributes["data-ipek-total"] = rows.size.toString()
            attributes["data-ipek-default-sort"] = spec.defaultSort
            attributes["data-ipek-default-dir"] = spec.defaultSortSpec.defaultDirection.queryValue
            if (spec.search.isNotEmpty()) attributes["data-ipek-search"] = "1"
            if (spec.filters.isNotEmpty()) {
                attributes["data-ipek-filters"] = spec.filters.joinToString(",") { it.key }
            }
            if (spec.variants.isNotEmpty()) {
                // Each variant is written as id=value|value#default, and variants are joined by
                // commas.
                attributes["data-ipek-variants"] = spec.variants.joinToString(",") { variant ->
                    "${variant.id}=${variant.values.joinToString("|")}#${variant.defaultValue}"
                }
            }
            // Each sort is written as key:kind:direction, where the kind is number, time, text or
            // metric; a metric sort also appends its selector id.
            attributes["data-ipek-sorts"] = spec.sorts.joinToString(",") { sort ->
                when (sort) {
                    is CollectionSort.Numeric -> "${sort.key}:number:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Time -> "${sort.key}:time:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Text -> "${sort.key}:text:${sort.defaultDirection.queryValue}"
                    is CollectionSort.Metric ->
                        "${sort.key}:metric:${sort.defaultDirection.queryValue}:${sort.metric.selector.id}"
                }
            }
            if (spec.membership.isNotEmpty()) {
                // Each membership rule is written as positive:metricId:selectorId.
                attributes["data-ipek-membership"] = spec.membership.joinToString(",") { rule ->
                    when (rule) {
                        is CollectionMembership.MetricPositive -> "positive:${rule.metric.id}:${rule.metric.selector.id}"
                    }
                }
            }
            // The caller's content comes before the count, empty notice and pagination.
            block()
            p {
                classes = setOf("dim")
                attributes["data-ipek-result-count"] = ""
                +resultCountText()
            }
            p {
                classes = setOf("dim", "empty")
                attributes["data-ipek-empty"] = ""
                // The notice is always in the markup and is hidden when at least one row matches.
                if (result.filteredCount > 0) attributes["hidden"] = "hidden"
                +"No matching items."
            }
            nav {
                classes = setOf("row")
                attributes["data-ipek-pagination"] = ""
                // Both pager links are always written, with hrefs from the result offsets, and are
                // hidden when there is no previous or next page.
                a(href = url(offset = result.previousOffset), classes = "pager") {
                    attributes["data-ipek-page-target"] = spec.id
                    attributes["data-ipek-page-step"] = "previous"
                    if (!result.hasPrevious) attributes["hidden"] = "hidden"
                    +"Previous"
                }
                a(href = url(offset = result.nextOffset), classes = "pager") {
                    attributes["data-ipek-page-target"] = spec.id
                    attributes["data-ipek-page-step"] = "next"
                    if (!result.hasNext) attributes["hidden"] = "hidden"
                    +"Next"
                }
            }
        }
    }

    /**
     * Rendered items, in render order. Each item knows its 1-based position,
     * counted from the result offset on an interactive page.
     */
    fun <T : Tag> items(container: T, block: T.(CollectionItem) -> Unit) {
        // Ranks are 1-based. On an interactive page with an offset of 20, the first rendered row
        // is ranked 21; on a publication page it is ranked 1.
        rendered.forEachIndexed { index, row ->
            container.block(
                CollectionItem(
                    collection = this,
                    entry = row,
                    rank = if (host.publication) index + 1 else result.offset + index + 1,
                ),
            )
        }
    }

    /**
     * With no matches, the text shows 0 against result.total. Otherwise it shows the first and
     * last index of the page against the filtered count, for example "Showing 21–40 of 57".
     */
    private fun resultCountText(): String = if (result.filteredCount == 0) {
        "Showing 0 of ${result.total}"
    } else {
        "Showing ${result.firstIndex}–${result.lastIndex} of ${result.filteredCount}"
    }

    /**
     * Swaps ASC and DESC; any value other than ASC becomes ASC.
     */
    private fun SortDirection.flipped(): SortDirection =
        if (this == SortDirection.ASC) SortDirection.DESC else SortDirection.ASC
}
