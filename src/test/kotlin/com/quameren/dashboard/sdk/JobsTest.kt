/*
 * Drives the SDK's host-facing functions end to end through ExampleRenderContext over the example
 * SQLite datastore. It covers typed query rows and truncation, the operational snapshot,
 * allow-listed ordering, links and route keys, interactive and published collections, panels,
 * action forms and formatting. It also covers publication queries, datasets and routes, and action
 * plans. Every test reads the same seeded tables, so expected ids, prices and instants follow from
 * openDatastore's formulas. The top-level render extension wraps a block's output in one div and
 * returns it unindented, which lets tests compare exact markup.
 */
package com.quameren.dashboard.sdk

import com.quameren.dashboard.sdk.example.ExampleRenderContext
import com.quameren.dashboard.sdk.example.openDatastore
import com.quameren.dashboard.sdk.example.productsCollection
import com.quameren.dashboard.sdk.example.sqliteQuery
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.li
import kotlinx.html.stream.createHTML
import kotlinx.html.ul

/** Renders [block] through the context's member extensions into a detached div. */
fun RenderContext.render(block: RenderContext.(FlowContent) -> Unit): String =
    createHTML(prettyPrint = false).div { block(this) }

/** One test a job of shared/JOBS.md, reached through the example host over SQLite. */
class JobsTest {
    /**
     * Each test object opens its own in-memory datastore, and host uses the default revision 7
     * that the action tokens below show.
     */
    private val datastore = openDatastore()
    private val host = ExampleRenderContext(datastore)

    @Test
    fun `1 queries return typed rows, and a truncated result is refused or returned by variant`() {
        // The ? is bound to desk-pine. price > 3000 comes back as SQLite's integer 1 and is read
        // as true, and the BLOB cast returns the name's bytes.
        val rows = host.query(
            "SELECT id, price, sales_month, price > 3000 AS pricey, CAST(name AS BLOB) AS raw FROM products WHERE id = ?",
            "desk-pine",
        )
        val row = rows.rows.single()
        assertEquals("desk-pine", row.string("id"))
        assertEquals(7500L, row.long("price"))
        assertEquals(13.0, row.double("sales_month"))
        assertEquals(true, row.boolean("pricey"))
        assertContentEquals("Pine standing desk".toByteArray(), row.bytes("raw"))
        // Column lookup ignores case, and value returns the driver's own object, here an Int,
        // unlike long() above.
        assertEquals(7500, row.value("PRICE"))
        assertEquals("desk-pine", rows.records().single()["id"])

        // With a cap of 3, the plain and named queries refuse the truncated result and report the
        // label and the three rows read. The bounded variants return it flagged as truncated.
        val capped = ExampleRenderContext(datastore, rowCap = 3)
        val error = assertFailsWith<DashboardQueryTruncatedException> { capped.queryNamed("all", "SELECT id FROM products") }
        assertEquals("all", error.label)
        assertEquals(3, error.returnedRows)
        assertTrue(capped.queryBounded("SELECT id FROM products").truncated)
        assertEquals(3, capped.queryBoundedNamed("all", "SELECT id FROM products").rowCount)
    }

    @Test
    fun `2 the operational snapshot reads automations, runs and reconciliation`() {
        // Automations come in schedule order and runs newest first. The nightly schedule's next
        // run is base plus one day, and reconciliation is read from the stored text as base plus
        // two days.
        val snapshot = host.operationalSnapshot()
        assertEquals(listOf("s-1", "s-2"), snapshot.automations.map { it.scheduleId })
        val nightly = snapshot.automations.first()
        assertTrue(nightly.enabled)
        assertEquals(Instant.ofEpochMilli(1_780_086_400_000), nightly.nextRunAt)
        assertEquals("succeeded", nightly.lastRunStatus)
        assertEquals(listOf("r-3", "r-2", "r-1"), snapshot.recentRuns.map { it.runId })
        assertEquals(Duration.ofMillis(3_725_000), snapshot.recentRuns[1].duration)
        assertNull(snapshot.recentRuns[0].endedAt)
        assertEquals(Instant.ofEpochMilli(1_780_172_800_000), snapshot.reconciledAt)
        // The limit arguments cap how many rows each list returns.
        assertEquals(1, host.automations(limit = 1).size)
        assertEquals(listOf("r-3"), host.recentRuns(limit = 1).map { it.runId })
    }

    @Test
    fun `3 ordering keys come from the allow-list`() {
        // Keys map to SQL fragments, so only these fragments can reach the ORDER BY text.
        val columns = mapOf("price" to "price", "name" to "name COLLATE NOCASE")
        val sql = "SELECT id FROM products ORDER BY ${host.orderBy("price", columns, "name")} " +
            "${host.orderDirection(SortDirection.DESC)}, id LIMIT 1"
        // Prices descending put rug-wool first: at i = 8, 8*37 mod 11 is 10, giving (10 + 2) *
        // 1250 = 15000, the largest price.
        assertEquals("rug-wool", host.query(sql).rows.single().string("id"))
        // An unknown key, even one carrying SQL, and a null key both yield the default's fragment.
        assertEquals("name COLLATE NOCASE", host.orderBy("price; DROP TABLE products", columns, "name"))
        assertEquals("name COLLATE NOCASE", host.orderBy(null, columns, "name"))
    }

    @Test
    fun `4 links, page links, assets and route keys`() {
        // Parameters are sorted by key, and spaces are encoded as %20.
        assertEquals("../view/orders?a=1&q=oak%20desk", host.link("orders", mapOf("q" to "oak desk", "a" to "1")))
        // A key with several values is repeated in the order given.
        assertEquals("../view/orders?k=x&k=y", host.link(DashboardRouteState("orders", mapOf("k" to listOf("x", "y")))))
        assertEquals("<div><a href=\"../view/home\" class=\"link\">Home</a></div>", host.render { it.pageLink("home", "Home") })
        assertEquals("../asset/app%20v2.css", host.asset("app v2.css"))
        // The canonical key joins the page and its key=value pairs with the unit separator. Keys
        // are sorted, and each key's values keep their given order.
        assertEquals("home\u001Fa=1\u001Fb=2\u001Fb=0", DashboardRouteState("home", mapOf("b" to listOf("2", "0"), "a" to listOf("1"))).canonicalKey())
    }

    @Test
    fun `5 an interactive collection renders its controls, region and ranked items`() {
        // Price ascending at offset 5 puts the sixth to tenth cheapest products on the page.
        val products = productsCollection(host, ViewState(sort = "price", direction = SortDirection.ASC, offset = 5))
        val html = host.render { content ->
            products.controls(content) {
                products.searchInput(this)
                products.filterSelect(this, "category", listOf("desk" to "Desks"), "Category")
                products.variantSelect(this, "period", listOf("week" to "Week", "month" to "Month"), "Period")
                products.applyButton(this)
            }
            products.region(content) {
                products.sortLink(this, "price", "Price")
                ul {
                    products.items(this) { entry ->
                        li {
                            item(entry)
                            entry.rank(this)
                            entry.metric(this, products.spec.metrics.single()) { +"m=$it" }
                        }
                    }
                }
            }
        }
        assertContains(html, "<input type=\"text\" name=\"q\" data-ipek-search-target=\"products\" placeholder=\"Search\" value=\"\">")
        // Hidden inputs carry the current sort and direction, so applying the form keeps the
        // order.
        assertContains(html, "<input type=\"hidden\" name=\"sort\" value=\"price\"><input type=\"hidden\" name=\"dir\" value=\"asc\">")
        assertContains(html, "<option value=\"week\" selected=\"selected\">Week</option>")
        assertContains(html, "href=\"../view/overview?dir=desc&amp;sort=price\" class=\"chip accent\"")
        // Ranks continue from the offset: desk-pine is sixth and shows its week sales 5.0.
        assertContains(html, "<ul><li data-ipek-item=\"\" data-ipek-id=\"desk-pine\"><span class=\"num\" data-ipek-rank=\"\">6</span>m=5.0</li>")
        assertContains(html, "<li data-ipek-item=\"\" data-ipek-id=\"chair-mesh\"><span class=\"num\" data-ipek-rank=\"\">10</span>m=3.0</li></ul>")
        assertContains(html, "Showing 6–10 of 12")
        // The empty-state marker is present but hidden, because the page has rows.
        assertContains(html, "data-ipek-empty=\"\" hidden=\"hidden\"")
        // The previous link returns to offset 0 and so drops the parameter, while the next link
        // asks for offset 10.
        assertContains(html, "<a href=\"../view/overview?dir=asc&amp;sort=price\" class=\"pager\" data-ipek-page-target=\"products\" data-ipek-page-step=\"previous\">")
        assertContains(html, "<a href=\"../view/overview?dir=asc&amp;offset=10&amp;sort=price\" class=\"pager\" data-ipek-page-target=\"products\" data-ipek-page-step=\"next\">")
    }

    @Test
    fun `6 a published collection renders every row in the default order with client attributes`() {
        // On a publication target, search and paging are not applied here. All 12 rows appear in
        // name order, each carrying search, filter, sort and metric attributes for the client.
        val publication = ExampleRenderContext(datastore, publication = true)
        val products = productsCollection(publication, ViewState(search = "desk", filters = mapOf("period" to listOf("month"))))
        val html = publication.render { content ->
            products.items(content) { entry -> div { item(entry); entry.metric(this, products.spec.metrics.single()) { +"$it" } } }
        }
        assertEquals(12, Regex("data-ipek-item").findAll(html).count())
        assertTrue(html.startsWith("<div><div data-ipek-item=\"\" data-ipek-id=\"chair-arm\" data-ipek-search-text=\"arm chair\" data-ipek-filter-category=\"chair\""))
        // chair-arm is i = 3, so its week sales are 15 mod 7 = 1 and its month sales 39 mod 29 =
        // 10.
        assertContains(html, "data-ipek-sort-sales-month=\"10\" data-ipek-metric-sales-week=\"1\" data-ipek-metric-sales-month=\"10\">")
        // Both period values are rendered, and the one not selected is hidden; here that is week,
        // since the state asks for month.
        assertContains(html, "<span data-ipek-variant-value=\"period:week\" hidden=\"hidden\">1.0</span><span data-ipek-variant-value=\"period:month\">10.0</span>")
    }

    @Test
    fun `7 a panel renders its block, or an unavailable panel when the block throws`() {
        val html = host.render { content ->
            content.panel("sales") { +"<ok>" }
            // Output written before the throw is discarded, and the panel shows the escaped
            // message instead.
            content.panel("broken") { +"partial"; error("no <data>") }
        }
        assertEquals(
            "<div><div class=\"panel\" data-panel=\"sales\">&lt;ok&gt;</div><div class=\"panel missing\" data-panel=\"broken\">" +
                "<div class=\"eyebrow\">Panel unavailable</div><div class=\"dim\">no &lt;data&gt;</div></div></div>",
            html,
        )
    }

    @Test
    fun `8 action forms carry a token and revision, and are inert on a publication target`() {
        val html = host.render { content -> content.form("restock", dataFresh = true) {}; content.externalLink("open", "https://x.test", "Open") }
        // The token is restock@7 and the revision input repeats 7. The external link passes its
        // url along with the token open@any.
        assertContains(html, "<form action=\"../action/restock\" method=\"post\" class=\"stack\"><input type=\"hidden\" name=\"_ipek_action_token\" value=\"restock@7\"><input type=\"hidden\" name=\"_ipek_data_revision\" value=\"7\"></form>")
        assertContains(html, "<input type=\"hidden\" name=\"_ipek_action_token\" value=\"open@any\"><input type=\"hidden\" name=\"url\" value=\"https://x.test\">")
        val evidence = host.render { content -> content.evidenceLink("https://example.com/a", "A") }
        // Interactively an evidence link becomes a form posting to the open-external action.
        assertContains(evidence, "action=\"../action/ipek-open-external\"")

        val publication = ExampleRenderContext(datastore, publication = true)
        val published = publication.render { content ->
            content.form("restock", dataFresh = true) {}
            // This host differs from the allow-listed one only in case and a trailing dot, yet it
            // renders as a direct link. The form is inert and carries no token.
            content.evidenceLink("https://Example.COM./a", "A")
        }
        assertEquals(
            "<div><form class=\"stack\" data-ipek-inert-action=\"restock\"></form>" +
                "<a href=\"https://Example.COM./a\" class=\"link\" target=\"_blank\" rel=\"noopener noreferrer\">A</a></div>",
            published,
        )
    }

    @Test
    fun `9 values are formatted in the context's locale`() {
        // Amounts are minor units, and the currency code is read regardless of case. The dinar's
        // three decimals give 12.345.
        assertEquals("$123.45", host.money(12_345, "usd"))
        assertEquals("KWD12.345", host.money(12_345, "KWD"))
        assertEquals("12.3%", host.pct(0.1234))
        // Once hours show, seconds are left out, and a negative span takes the minus sign U+2212.
        assertEquals("1h 2m", host.duration(Duration.ofSeconds(3_725)))
        assertEquals("\u22122m 5s", host.duration(Duration.ofSeconds(-125)))
        // Instants are formatted in UTC with the US locale.
        assertEquals("Jan 1, 1970, 12:00:00 AM", host.instant(Instant.EPOCH))
        assertEquals(RenderContext.MISSING_VALUE, host.money(null, "USD"))
        assertEquals("<div><span class=\"dim\">\u2014</span></div>", host.render { content -> content.missingValue() })
        // A known instant reports FRESH, and null reports Unknown with UNKNOWN freshness; both are
        // stamped with the render time.
        assertEquals(RenderMetadata(host.renderedAt, DataAsOf.Known(Instant.EPOCH), FreshnessStatus.FRESH), host.dataAsOf(Instant.EPOCH))
        assertEquals(RenderMetadata(host.renderedAt, DataAsOf.Unknown, FreshnessStatus.UNKNOWN), host.dataAsOf(null))
    }

    @Test
    fun `10 publication queries run on the datastore`() {
        // The publication context queries the same datastore with the default row cap.
        val publication = publicationContext()
        assertEquals(12, publication.query("SELECT id FROM products").rowCount)
        assertEquals("Oak desk", publication.queryNamed("product", "SELECT name FROM products WHERE id = ?", "desk-oak").rows.single().string("name"))
        // A blank label is refused.
        assertFailsWith<IllegalArgumentException> { publication.queryNamed(" ", "SELECT 1") }
    }

    @Test
    fun `11 published datasets read their rows and fill the payload's defaults`() {
        val publication = publicationContext()
        // reads counts calls to rowSource. Rows are read once, on first access, and not when the
        // dataset or DashboardData is built.
        var reads = 0
        val columns = listOf(PublicationColumn("id", PublicationColumnType.TEXT), PublicationColumn("price", PublicationColumnType.INTEGER, unit = "cents"))
        val lazy = PublicationDataset("products", "Products", idColumn = "id", columns = columns, rowSource = {
            reads++
            publication.queryNamed("products", "SELECT id, price FROM products ORDER BY id").records()
        })
        val fixed = PublicationDataset("top", "Top", idColumn = "id", columns = columns, rows = listOf(mapOf("id" to "desk-oak", "price" to 2500)))
        val data = DashboardData(listOf(lazy, fixed), Instant.EPOCH)
        assertEquals(0, reads)
        // Ordered by id, chair-arm comes first with price (3*37 mod 11 + 2) * 1250 = 3750.
        assertEquals(mapOf<String, Any?>("id" to "chair-arm", "price" to 3750), data.datasets[0].rows.first())
        assertEquals(12, lazy.rows.size)
        assertEquals(1, reads)
        assertEquals(DataAsOf.Known(Instant.EPOCH), data.dataAsOf)
        assertEquals(FreshnessStatus.FRESH, data.freshness)
        // Without an instant, the data's freshness is UNKNOWN.
        assertEquals(FreshnessStatus.UNKNOWN, DashboardData(emptyList(), asOf = null).freshness)
    }

    @Test
    fun `12 publication routes map to safe output paths and relative urls`() {
        val route = PublicationRoute("reports/q1", DashboardRouteState("report"))
        // A route without an extension becomes a directory holding index.html, while one ending in
        // .html is kept as is.
        assertEquals("reports/q1/index.html", route.outputPath)
        assertEquals("reports/q1.html", PublicationRoute("reports/q1.html", DashboardRouteState("report")).outputPath)
        // Relative urls climb out of the source's directory, so going from a/b to a/c gives ../c.
        assertEquals("../c/index.html", PublicationRules.relativeUrl("a/b/index.html", "a/c/index.html"))
        assertEquals("a/index.html", PublicationRules.relativeUrl("index.html", "a/index.html"))
        // A path containing .. is refused.
        assertFailsWith<IllegalArgumentException> { PublicationRules.requireSafePath("a/../b") }
    }

    @Test
    fun `13 actions read their request and plan typed steps`() {
        val request = ActionRequest("notify", mapOf("to" to listOf("a", "b")))
        // first returns the first value and all returns every value; an absent key gives null.
        assertEquals("a", request.first("to"))
        assertEquals(listOf("a", "b"), request.all("to"))
        assertNull(request.first("cc"))
        // The body is built from parts, a literal piece followed by a Setting part. The header
        // value is a Secret part rather than plain text.
        val body = ActionBody("application/json", listOf(ActionValue.Literal("{\"to\":\""), ActionValue.Setting("recipient")))
        val plan = ActionResult.Plan(
            listOf(
                ActionStep.HttpRequest(HttpMethod.POST, "https://hooks.test", mapOf("Authorization" to ActionValue.Secret("token")), body),
                ActionStep.Navigate(Navigation("overview")),
            ),
            confirm = true,
        )
        val method = when (val step = plan.steps.first()) {
            is ActionStep.HttpRequest -> step.method
            else -> null
        }
        assertEquals(HttpMethod.POST, method)
        // A plan must hold at least one step.
        assertFailsWith<IllegalArgumentException> { ActionResult.Plan(emptyList()) }
    }

    private fun publicationContext(): PublicationContext {
        // An anonymous publication context at the epoch, in the US locale and UTC. Its queries go
        // to this test's datastore through sqliteQuery with the default row cap.
        return object : PublicationContext(Instant.EPOCH, Locale.US, ZoneOffset.UTC, 3L) {
            override fun executeQuery(label: String?, sql: String, params: List<Any?>): Rows = sqliteQuery(datastore, sql, params)
        }
    }
}
