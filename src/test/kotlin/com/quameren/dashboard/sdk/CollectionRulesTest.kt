/*
 * Checks how a collection picks, orders and pages rows, how its links and controls render, and
 * which specs, states and rows it refuses. Every test builds the same collection through items():
 * three sorts, a name search, a tag token filter and a period variant driving the sales metric,
 * paged two at a time, over a four-row table in a private in-memory SQLite database. Tests vary
 * only the view state, a membership rule or the SQL. They then compare the filtered ids, the page,
 * the resolved selection, the rendered HTML or the exception raised.
 */
package com.quameren.dashboard.sdk

import com.quameren.dashboard.sdk.example.ExampleRenderContext
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The rules a collection rests on, over rows of its own. */
class CollectionRulesTest {
    private val period = CollectionVariant.single("period", "week", listOf("week", "month"))
    private val sales = CollectionVariantMetric.number(
        "sales", period, mapOf("week" to CollectionField.number("week"), "month" to CollectionField.number("month")),
    )
    /**
     * The connection and table are created when the test object is built, so each instance starts
     * from the same four rows.
     */
    private val host = ExampleRenderContext(
        DriverManager.getConnection("jdbc:sqlite::memory:").apply {
            createStatement().use {
                it.executeUpdate("CREATE TABLE items (id TEXT, name TEXT, tag TEXT, score REAL, week REAL, month REAL)")
                // Row a carries two tag tokens, b has an accented name, and d has NULL score and
                // month, which exercises how missing values sort and count.
                it.executeUpdate(
                    "INSERT INTO items VALUES ('a', 'Alpha widget', 'red blue', 3, 1, 0), ('b', 'Béta widget', 'red', 1, 0, 5), " +
                        "('c', 'Gamma gadget', 'blue', 2, 2, 1), ('d', 'Delta widget', 'green', NULL, 3, NULL)",
                )
            }
        },
    )

    private fun items(state: ViewState, membership: List<CollectionMembership> = emptyList(), sql: String = "SELECT * FROM items") =
        host.collection(
            id = "items",
            state = state,
            rows = host.query(sql),
            rowId = CollectionField.text("id"),
            sorts = listOf(CollectionSort.text("name", "name"), CollectionSort.number("score", "score"), CollectionSort.metric("sales", sales)),
            defaultSort = "name",
            search = listOf(CollectionField.text("name")),
            variants = listOf(period),
            metrics = listOf(sales),
            filters = listOf(CollectionFilter.tokens("tag", "tag")),
            membership = membership,
            pageSize = 2,
        )

    /**
     * Lists every row left after search, filters and membership, in sorted order, not just the
     * current page.
     */
    private fun ids(state: ViewState, membership: List<CollectionMembership> = emptyList()) =
        items(state, membership).result.filtered.map { it.id }

    @Test
    fun `search, filters, variant metrics, membership, sorts and paging select the rows`() {
        // Search ignores surrounding spaces and case, and the default name sort gives Alpha, Béta,
        // Delta.
        assertEquals(listOf("a", "b", "d"), ids(ViewState(search = " WIDGET ")))
        // beta matches Béta, so accents are folded, and widg matches as a prefix. The other
        // widgets lack beta and are excluded, so every word must match.
        assertEquals(listOf("b"), ids(ViewState(search = "beta widg")))
        assertEquals(listOf("a", "c"), ids(ViewState(filters = mapOf("tag" to listOf("blue")))))
        // Several values for one filter key widen the match: a row passes when any of its tags is
        // among them.
        assertEquals(listOf("a", "b", "c"), ids(ViewState(filters = mapOf("tag" to listOf("blue", "red")))))
        // Search and filters combine, so only red widgets remain.
        assertEquals(listOf("a", "b"), ids(ViewState(search = "widget", filters = mapOf("tag" to listOf("red")))))
        // Score descending gives 3, 2, 1 and puts d's NULL last; ascending, on the next line,
        // keeps the NULL last too.
        assertEquals(listOf("a", "c", "b", "d"), ids(ViewState(sort = "score", direction = SortDirection.DESC)))
        assertEquals(listOf("b", "c", "a", "d"), ids(ViewState(sort = "score", direction = SortDirection.ASC)))
        // The sales sort reads the week column by default (a 1, b 0, c 2, d 3). period=month in
        // the filters switches it to the month column (b 5, c 1, a 0, d NULL).
        assertEquals(listOf("d", "c", "a", "b"), ids(ViewState(sort = "sales", direction = SortDirection.DESC)))
        assertEquals(listOf("b", "c", "a", "d"), ids(ViewState(sort = "sales", direction = SortDirection.DESC, filters = mapOf("period" to listOf("month")))))
        val positive = listOf(CollectionMembership.metricPositive(sales))
        // metricPositive keeps rows whose current metric is above zero. For week, b's 0 drops out,
        // leaving a, d, c in name order. For month, a's 0 and d's NULL drop out.
        assertEquals(listOf("a", "d", "c"), ids(ViewState(), positive))
        assertEquals(listOf("b", "c"), ids(ViewState(filters = mapOf("period" to listOf("month"))), positive))

        // With the name order a, b, d, c and pages of two, offset 2 shows d and c, numbered 3 to 4
        // counting from one.
        val second = items(ViewState(offset = 2)).result
        assertEquals(listOf("d", "c"), second.page.map { it.id })
        assertEquals(3 to 4, second.firstIndex to second.lastIndex)
        // An offset past the end falls back to the start of the last page, here 2.
        assertEquals(2, items(ViewState(offset = 99)).result.offset)
    }

    @Test
    fun `sort links flip the active sort and start others from their default`() {
        val collection = items(ViewState(sort = "score", direction = SortDirection.ASC, offset = 2))
        val html = host.render { content ->
            collection.sortLink(content, "score", "Score")
            collection.sortLink(content, "name", "Name")
        }
        // The active sort's link flips its direction and drops the offset, returning to the first
        // page. Its query keys come out in alphabetical order.
        assertContains(html, "href=\"../view/overview?dir=desc&amp;sort=score\" class=\"chip accent\"")
        // A link to the default sort in its starting direction carries no query at all.
        assertContains(html, "href=\"../view/overview\" class=\"chip\"")
        // A sort key the spec does not declare is refused.
        assertFailsWith<IllegalArgumentException> { host.render { collection.sortLink(it, "price", "Price") } }
    }

    @Test
    fun `selection drops invalid filter values and falls back on unknown sorts and variants`() {
        val selection = items(
            ViewState(sort = "price", direction = SortDirection.ASC, offset = 0, search = "x".repeat(300),
                filters = mapOf("tag" to listOf("red", "bad value", "red"), "period" to listOf("year"))),
        ).selection
        // A 300-character search is cut to 200.
        assertEquals(200, selection.search.length)
        // The duplicate red and the value with a space are dropped. year is not a period choice,
        // so the default week is used.
        assertEquals(mapOf("tag" to listOf("red")), selection.filters)
        assertEquals(mapOf("period" to "week"), selection.variants)
        // The undeclared sort price falls back to name, while the requested direction is kept.
        assertEquals("name", selection.sortKey)
        assertEquals(SortDirection.ASC, selection.direction)
        assertEquals(SortDirection.DESC, SortDirection.parse("DESC"))
        // Parsing ignores case and reads any other word as ascending.
        assertEquals(SortDirection.ASC, SortDirection.parse("sideways"))
        // ViewState itself refuses a negative offset, and a reserved key such as sort among the
        // filters.
        assertFailsWith<IllegalArgumentException> { ViewState(offset = -1) }
        assertFailsWith<IllegalArgumentException> { ViewState(filters = mapOf("sort" to listOf("x"))) }
    }

    @Test
    fun `rows, specs and factories refuse what the contract cannot hold`() {
        // Row ids must be unique, so the doubled result is refused; an id containing a space is
        // refused as well.
        assertFailsWith<IllegalArgumentException> { items(ViewState(), sql = "SELECT * FROM items UNION ALL SELECT * FROM items") }
        assertFailsWith<IllegalArgumentException> { items(ViewState(), sql = "SELECT 'bad id' AS id, name, tag, score, week, month FROM items") }
        // A page name such as no/page is refused.
        assertFailsWith<IllegalArgumentException> { items(ViewState(page = "no/page")) }
        val sort = CollectionSort.text("name", "name")
        // A spec needs at least one sort, unique sort keys and a default among them, and a page
        // size of 501 is refused.
        assertFailsWith<IllegalArgumentException> { CollectionSpec("items", CollectionField.text("id"), sorts = emptyList(), defaultSort = "name") }
        assertFailsWith<IllegalArgumentException> { CollectionSpec("items", CollectionField.text("id"), sorts = listOf(sort, sort), defaultSort = "name") }
        assertFailsWith<IllegalArgumentException> { CollectionSpec("items", CollectionField.text("id"), sorts = listOf(sort), defaultSort = "score") }
        assertFailsWith<IllegalArgumentException> { CollectionSpec("items", CollectionField.text("id"), sorts = listOf(sort), defaultSort = "name", pageSize = 501) }
        assertFailsWith<IllegalArgumentException> {
            // A filter may not reuse a variant's key, and a metric needs its variant declared
            // among the variants.
            CollectionSpec("items", CollectionField.text("id"), variants = listOf(period), filters = listOf(CollectionFilter.tokens("period", "tag")), sorts = listOf(sort), defaultSort = "name")
        }
        assertFailsWith<IllegalArgumentException> { CollectionSpec("items", CollectionField.text("id"), metrics = listOf(sales), sorts = listOf(sort), defaultSort = "name") }
        // Keys must be lowercase and may not take the search parameter q, and field names may not
        // start with a digit.
        assertFailsWith<IllegalArgumentException> { CollectionSort.text("Name", "name") }
        assertFailsWith<IllegalArgumentException> { CollectionSort.text("q", "name") }
        assertFailsWith<IllegalArgumentException> { CollectionField.text("1st") }
        // A variant's default must be one of its choices, and its choices must be distinct. A
        // variant metric must give a field for every choice.
        assertFailsWith<IllegalArgumentException> { CollectionVariant.single("period", "year", listOf("week")) }
        assertFailsWith<IllegalArgumentException> { CollectionVariant.single("period", "week", listOf("week", "week")) }
        assertFailsWith<IllegalArgumentException> { CollectionVariantMetric.number("sales", period, mapOf("week" to CollectionField.number("week"))) }
    }

    @Test
    fun `controls refuse undeclared keys and option values outside the contract`() {
        val collection = items(ViewState())
        // Controls accept only declared filter keys and option values without spaces. A variant
        // select listing only week, of week and month, is refused.
        assertFailsWith<IllegalArgumentException> { host.render { collection.controls(it) { collection.filterSelect(this, "color", emptyList(), "Color") } } }
        assertFailsWith<IllegalArgumentException> { host.render { collection.controls(it) { collection.filterSelect(this, "tag", listOf("a b" to "A"), "Tag") } } }
        assertFailsWith<IllegalArgumentException> { host.render { collection.controls(it) { collection.variantSelect(this, "period", listOf("week" to "W"), "Period") } } }
        val other = CollectionVariantMetric.number("sales", period, mapOf("week" to CollectionField.number("week"), "month" to CollectionField.number("month")))
        // A metric built apart from the spec is refused by entry.metric, even with the same
        // arguments.
        assertFailsWith<IllegalArgumentException> { host.render { c -> collection.items(c) { it.metric(this, other) {} } } }
    }
}
