// The example host: it plays the host program's part for the SDK (running the SQL on an SQLite
// datastore, issuing action tokens) and renders one dashboard page the way an author writes it.
package com.quameren.dashboard.sdk.example

import com.quameren.dashboard.sdk.Collection
import com.quameren.dashboard.sdk.Column
import com.quameren.dashboard.sdk.CollectionField
import com.quameren.dashboard.sdk.CollectionFilter
import com.quameren.dashboard.sdk.CollectionSort
import com.quameren.dashboard.sdk.CollectionVariant
import com.quameren.dashboard.sdk.CollectionVariantMetric
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.Row
import com.quameren.dashboard.sdk.Rows
import com.quameren.dashboard.sdk.SortDirection
import com.quameren.dashboard.sdk.ViewState
import com.quameren.dashboard.sdk.item
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.html.InputType
import kotlinx.html.body
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.head
import kotlinx.html.html
import kotlinx.html.input
import kotlinx.html.li
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import kotlinx.html.title
import kotlinx.html.ul

/** Runs [sql] with positional [params]; more than [rowCap] rows give a truncated result. */
fun sqliteQuery(connection: Connection, sql: String, params: List<Any?>, rowCap: Int = 10_000): Rows =
    connection.prepareStatement(sql).use { statement ->
        params.forEachIndexed { index, value -> statement.setObject(index + 1, value) }
        // Both the statement and the result set are closed by use, so every value must be copied
        // into the Rows before this block ends.
        statement.executeQuery().use { result ->
            val meta = result.metaData
            // JDBC numbers columns from 1 while Column indexes start at 0, so result column n
            // becomes Column(n - 1). The label is read rather than the name, so an AS alias such
            // as pricey names the column.
            val columns = (1..meta.columnCount).map { Column(it - 1, meta.getColumnLabel(it), meta.getColumnTypeName(it)) }
            val rows = ArrayList<Row>()
            var truncated = false
            while (result.next()) {
                // The cap is checked before a row is added, so reading stops on the first row
                // beyond it. With rowCap 3 over 12 products, three rows are kept and truncated is
                // set. A result of exactly rowCap rows ends with next() false and is not marked
                // truncated.
                if (rows.size == rowCap) {
                    truncated = true
                    break
                }
                // Values are read back with the 1-based JDBC index, so each row's values line up
                // with columns by position.
                rows += Row(columns, columns.map { result.getObject(it.index + 1) })
            }
            Rows(columns, rows, truncated)
        }
    }

/**
 * A render context whose queries go to the given SQLite connection through sqliteQuery, rendered
 * at the current instant in the US locale and UTC. The publication flag sets both the publication
 * target and the external host allow-list.
 */
class ExampleRenderContext(
    private val connection: Connection,
    publication: Boolean = false,
    override val snapshotDataRevision: Long? = 7L,
    private val rowCap: Int = 10_000,
) : RenderContext(Instant.now(), Locale.US, ZoneOffset.UTC) {
    override val publicationTarget: Boolean = publication
    /**
     * On a publication target this set lets evidence links to that host render as direct links;
     * the interactive context keeps it empty.
     */
    override val publicationExternalLinkHosts: Set<String> = if (publication) setOf("example.com") else emptySet()

    override fun executeQuery(label: String?, sql: String, params: List<Any?>): Rows =
        sqliteQuery(connection, sql, params, rowCap)

    /**
     * The token is the action id and the revision joined by @, with any when there is no revision,
     * so the default revision 7 gives restock@7.
     */
    override fun issueActionToken(actionId: String, dataRevision: Long?): String = "$actionId@${dataRevision ?: "any"}"
}

/** An in-memory datastore with the page's own table and the three operational tables. */
fun openDatastore(): Connection {
    // The in-memory database lives only as long as this connection, so the caller owns it, and
    // closing it discards every table.
    val connection = DriverManager.getConnection("jdbc:sqlite::memory:")
    // One day in milliseconds; together with base, an epoch-millisecond instant, it spaces every
    // seeded time.
    val day = 86_400_000L
    val base = 1_780_000_000_000L
    connection.createStatement().use { sql ->
        sql.executeUpdate(
            "CREATE TABLE products (id TEXT, name TEXT, category TEXT, price INTEGER, listed_at INTEGER, " +
                "sales_week REAL, sales_month REAL)",
        )
        // Twelve products whose values come from the list position i. The category is the id up to
        // the dash, price is (i*37 mod 11 + 2) * 1250, listed_at is base plus i days, and the
        // sales columns are i*5 mod 7 and i*13 mod 29. For desk-pine at i = 1 that gives price 6 *
        // 1250 = 7500, week sales 5 and month sales 13.
        listOf(
            "desk-oak" to "Oak desk", "desk-pine" to "Pine standing desk", "chair-mesh" to "Mesh chair",
            "chair-arm" to "Arm chair", "lamp-desk" to "Desk lamp", "lamp-floor" to "Floor lamp",
            "shelf-wall" to "Wall shelf", "shelf-tall" to "Tall shelf", "rug-wool" to "Wool rug",
            "rug-jute" to "Jute rug", "mat-desk" to "Desk mat", "stool-bar" to "Bar stool",
        ).forEachIndexed { i, (id, name) ->
            sql.executeUpdate(
                "INSERT INTO products VALUES ('$id', '$name', '${id.substringBefore('-')}', ${(i * 37 % 11 + 2) * 1_250}, " +
                    "${base + i * day}, ${(i * 5) % 7}, ${(i * 13) % 29})",
            )
        }
        sql.executeUpdate(
            "CREATE TABLE _ipek_automations (schedule_id TEXT, workflow_id TEXT, workflow_name TEXT, schedule_name TEXT, " +
                "enabled INTEGER, next_fire_at INTEGER, last_fire_at INTEGER, last_status TEXT, rule_summary TEXT, updated_at INTEGER)",
        )
        // Two schedules: s-1 is enabled and next fires a day after base. s-2 is disabled with NULL
        // fire times and status, so readers of this table meet nulls.
        sql.executeUpdate(
            "INSERT INTO _ipek_automations VALUES ('s-1', 'wf-restock', 'Restock', 'Nightly restock', 1, ${base + day}, $base, " +
                "'succeeded', 'Every day at 02:00', $base), ('s-2', 'wf-report', 'Sales report', 'Weekly report', 0, NULL, NULL, " +
                "NULL, 'Mondays at 08:00', $base)",
        )
        sql.executeUpdate(
            "CREATE TABLE _ipek_runs (workflow_id TEXT, workflow_name TEXT, run_id TEXT, status TEXT, source TEXT, " +
                "schedule_id TEXT, occurrence_id TEXT, started_at INTEGER, ended_at INTEGER, duration_ms INTEGER, updated_at INTEGER)",
        )
        // Three runs starting on base, base plus one day and base plus two days. r-1 succeeded in
        // 125 s, r-2 failed after 3,725,000 ms, and r-3 is still running with NULL end and
        // duration.
        sql.executeUpdate(
            "INSERT INTO _ipek_runs VALUES ('wf-restock', 'Restock', 'r-1', 'succeeded', 'schedule', 's-1', 'o-1', $base, " +
                "${base + 125_000}, 125000, $base), ('wf-restock', 'Restock', 'r-2', 'failed', 'manual', NULL, NULL, " +
                "${base + day}, ${base + day + 3_725_000}, 3725000, ${base + day}), ('wf-report', 'Sales report', 'r-3', " +
                "'running', 'manual', NULL, NULL, ${base + 2 * day}, NULL, NULL, ${base + 2 * day})",
        )
        sql.executeUpdate("CREATE TABLE _ipek_dashboard_projection_meta (key TEXT, value TEXT)")
        // The reconciliation instant is stored as text holding epoch milliseconds, base plus two
        // days.
        sql.executeUpdate("INSERT INTO _ipek_dashboard_projection_meta VALUES ('reconciled_at', '${base + 2 * day}')")
    }
    return connection
}

/** Reads `key=value` words as a page URL's query would be read. */
fun viewState(words: List<String>): ViewState {
    // Words without = are dropped, and each remaining word splits at its first =, so a=b=c gives
    // key a with value b=c. A repeated key keeps all its values in order.
    val query = words.filter { '=' in it }.groupBy({ it.substringBefore('=') }, { it.substringAfter('=') })
    // Sort, direction, offset and search take only the first value of their key, and every other
    // key becomes a filter. An unknown direction parses as ascending. An offset that is absent,
    // not a number or negative becomes 0, so ViewState's refusal of negative offsets is never
    // reached.
    return ViewState(
        sort = query[ViewState.QUERY_SORT]?.firstOrNull(),
        direction = SortDirection.parse(query[ViewState.QUERY_DIRECTION]?.firstOrNull()),
        filters = query - ViewState.RESERVED_QUERY_KEYS,
        offset = query[ViewState.QUERY_OFFSET]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
        search = query[ViewState.QUERY_SEARCH]?.firstOrNull(),
    )
}

/** The products collection of the example page: search, a category filter, a period variant and four sorts. */
fun productsCollection(context: RenderContext, state: ViewState): Collection {
    // The period variant defaults to week and allows week or month. The sales metric reads
    // sales_week or sales_month according to the selected choice, and the sales sort follows the
    // same choice.
    val period = CollectionVariant.single("period", "week", listOf("week", "month"))
    val sales = CollectionVariantMetric.number(
        "sales",
        period,
        mapOf("week" to CollectionField.number("sales_week"), "month" to CollectionField.number("sales_month")),
    )
    // Every product row is loaded here. Search, the category token filter, sorting and paging five
    // rows at a time are left to the collection, so with price ascending and offset 5 the page
    // holds rows 6 to 10 of 12.
    return context.collection(
        id = "products",
        state = state,
        rows = context.query("SELECT id, name, category, price, listed_at, sales_week, sales_month FROM products"),
        rowId = CollectionField.text("id"),
        sorts = listOf(
            CollectionSort.text("name", "name"),
            CollectionSort.number("price", "price"),
            CollectionSort.instant("listed", "listed_at"),
            CollectionSort.metric("sales", sales),
        ),
        defaultSort = "name",
        search = listOf(CollectionField.text("name")),
        variants = listOf(period),
        metrics = listOf(sales),
        filters = listOf(CollectionFilter.tokens("category", "category")),
        pageSize = 5,
    )
}

/**
 * Running in the context's scope lets query, panel, form, money and the other helpers resolve as
 * its members.
 */
fun renderPage(context: RenderContext, state: ViewState): String = with(context) {
    val products = productsCollection(context, state)
    // single() holds because productsCollection declares exactly one metric. This same object is
    // what entry.metric accepts, since it refuses metrics outside the spec.
    val sales = products.spec.metrics.single()
    // Each distinct category serves as both option value and label, in name order.
    val categories = query("SELECT DISTINCT category FROM products ORDER BY category").rows.map { it.string("category")!! }
    val snapshot = operationalSnapshot()
    createHTML().html {
        head { title("Example dashboard") }
        body {
            // A panel whose block throws renders as an unavailable panel showing the error
            // message, instead of failing the whole page.
            panel("catalogue") {
                // Every key passed to these controls must be one the collection declares, or
                // rendering throws IllegalArgumentException.
                products.controls(this) {
                    products.searchInput(this)
                    products.filterSelect(this, "category", categories.map { it to it }, "Category")
                    products.variantSelect(this, "period", listOf("week" to "This week", "month" to "This month"), "Period")
                    products.applyButton(this)
                }
                // The region holds the sort links and items, and also emits the count line and the
                // pager links.
                products.region(this) {
                    div {
                        products.sortLink(this, "name", "Name")
                        products.sortLink(this, "price", "Price")
                        products.sortLink(this, "listed", "Listed")
                        products.sortLink(this, "sales", "Sales")
                    }
                    ul {
                        // In an interactive context this walks the current page; on a publication
                        // target it renders every row with client attributes instead.
                        products.items(this) { entry ->
                            li {
                                item(entry)
                                // The rank counts across pages, so the first row at offset 5 shows
                                // 6.
                                entry.rank(this)
                                // Prices are minor units: money turns 7500 with USD into $75.00.
                                span { +" ${entry.row.string("name")} ${money(entry.row.long("price"), "USD")} " }
                                // The metric shows the value for the selected period, and a null
                                // value prints the missing-value mark.
                                entry.metric(this, sales) { value -> +(value?.toString() ?: RenderContext.MISSING_VALUE) }
                                span { +" listed ${instant(entry.row.long("listed_at")?.let(Instant::ofEpochMilli))}" }
                            }
                        }
                    }
                }
            }
            panel("actions") {
                // With dataFresh the form carries the action token and the data revision; on a
                // publication target it renders inert, without a token.
                form("restock", dataFresh = true) { input(type = InputType.submit) { value = "Restock" } }
                // Interactively the link posts to the open-external action. On a publication
                // target it becomes a direct link when its host is in the allow-list.
                evidenceLink("https://example.com/supplier-report", "Supplier report")
            }
            panel("operations") {
                h2 { +"Automations" }
                // nextRunAt can be null, as for the disabled schedule s-2.
                ul { snapshot.automations.forEach { li { +"${it.scheduleName}: next ${instant(it.nextRunAt)}" } } }
                // The success share divides succeeded runs by all recent runs: one of three gives
                // 33.3%.
                h2 { +"Recent runs (${pct(snapshot.recentRuns.count { it.status == "succeeded" }.toDouble() / snapshot.recentRuns.size)} succeeded)" }
                // The duration is null for the still-running run r-3.
                ul { snapshot.recentRuns.forEach { li { +"${it.runId} ${it.status} ${instant(it.startedAt)} ${duration(it.duration)}" } } }
            }
        }
    }
}

/**
 * --publication switches to a publication target, and any key=value argument becomes view state,
 * so such words pick the sort, filters and page printed. The datastore is closed once the page is
 * printed.
 */
fun main(args: Array<String>) {
    openDatastore().use { connection ->
        println(renderPage(ExampleRenderContext(connection, publication = "--publication" in args), viewState(args.toList())))
    }
}
