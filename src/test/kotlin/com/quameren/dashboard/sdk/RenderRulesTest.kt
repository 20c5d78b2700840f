/*
 * Tests the error paths of the example render context backed by an opened datastore. It covers
 * query labels and row caps, typed row reads, operational reads with limits, links and assets,
 * forms and evidence links, and formatting. Some tests edit the datastore's tables directly before
 * reading through the host, so the host's answers depend on those edits.
 */
package com.quameren.dashboard.sdk

import com.quameren.dashboard.sdk.example.ExampleRenderContext
import com.quameren.dashboard.sdk.example.openDatastore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

/** The error paths that queries, operational reads, links and actions rest on. */
class RenderRulesTest {
    private val datastore = openDatastore()
    /**
     * The host reads the same datastore the tests edit with raw SQL below.
     */
    private val host = ExampleRenderContext(datastore)

    @Test
    fun `query labels, truncation and row reads refuse what they cannot answer`() {
        assertFailsWith<IllegalArgumentException> { host.queryNamed(" ", "SELECT 1") }
        assertFailsWith<IllegalArgumentException> { host.queryBoundedNamed("", "SELECT 1") }
        // A cap of one row makes this query throw. Its error has no label because query() was
        // given none.
        val error = assertFailsWith<DashboardQueryTruncatedException> { ExampleRenderContext(datastore, rowCap = 1).query("SELECT id FROM products") }
        assertNull(error.label)
        val row = host.query("SELECT 1 AS a, 2 AS A, 'x' AS b").rows.single()
        // Columns a and A collide, so reading a is refused as ambiguous instead of picking one.
        assertFailsWith<IllegalArgumentException> { row.value("a") }
        assertFailsWith<IllegalArgumentException> { row.value("missing") }
        // A text value read as a number or a boolean comes back null rather than throwing.
        assertNull(row.long("b"))
        assertNull(row.boolean("b"))
        // records() refuses a result whose column names repeat exactly.
        assertFailsWith<IllegalArgumentException> { host.query("SELECT 1 AS a, 2 AS a").records() }
    }

    @Test
    fun `operational reads bound their limits and fail on missing required data`() {
        assertFailsWith<IllegalArgumentException> { host.automations(limit = 0) }
        assertFailsWith<IllegalArgumentException> { host.recentRuns(limit = 201) }
        // Adds a meta row with value '1' and blanks the workflow name of run r-1 to make required
        // data missing.
        datastore.createStatement().use {
            it.executeUpdate("INSERT INTO _ipek_dashboard_projection_meta VALUES ('reconciled_at', '1')")
            it.executeUpdate("UPDATE _ipek_runs SET workflow_name = NULL WHERE run_id = 'r-1'")
        }
        // The run with a null workflow name makes recentRuns fail instead of skipping it.
        assertFailsWith<IllegalArgumentException> { host.recentRuns() }
        datastore.createStatement().use { it.executeUpdate("DELETE FROM _ipek_runs WHERE run_id = 'r-1'") }
        // With the broken run deleted, the snapshot still reports no reconciledAt for the meta
        // value inserted above.
        assertNull(host.operationalSnapshot().reconciledAt)
    }

    @Test
    fun `ordering, links and assets refuse unsafe input`() {
        // Refused when the fallback key name is absent from the mapping.
        assertFailsWith<IllegalArgumentException> { host.orderBy("price", mapOf("price" to "price"), "name") }
        // 101 query parameters, or one value of 2,001 characters, exceed the link limits.
        assertFailsWith<IllegalArgumentException> { host.link("orders", (1..101).associate { "k$it" to "v" }) }
        assertFailsWith<IllegalArgumentException> { host.link("orders", mapOf("q" to "x".repeat(2_001))) }
        assertFailsWith<IllegalArgumentException> { host.link("../orders") }
        assertFailsWith<IllegalArgumentException> { host.asset("../secret") }
        assertFailsWith<IllegalArgumentException> { host.asset("a\\b") }
        assertFailsWith<IllegalArgumentException> { DashboardRouteState("home", mapOf("k" to emptyList())) }
        assertFailsWith<IllegalArgumentException> { DashboardRouteState("home", mapOf(" " to listOf("v"))) }
    }

    @Test
    fun `forms and evidence links refuse what they cannot issue`() {
        val noRevision = ExampleRenderContext(datastore, snapshotDataRevision = null)
        // Without a data revision, a form that claims fresh data cannot be issued and fails with
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { noRevision.render { it.form("restock", dataFresh = true) {} } }
        // Without the freshness claim, the form still renders: the action path is relative and the
        // hidden token falls back to the name@any form.
        assertEquals(
            "<div><form action=\"../action/restock\" method=\"post\" class=\"stack\"><input type=\"hidden\" name=\"_ipek_action_token\" value=\"restock@any\"></form></div>",
            noRevision.render { it.form("restock") {} },
        )
        assertFailsWith<IllegalArgumentException> { host.render { it.form("re stock") {} } }
        // Each URL is refused: plain http, a relative path, embedded credentials and a space in
        // the host.
        for (url in listOf("http://example.com/a", "/relative", "https://user:pw@example.com/a", "https://exa mple.com")) {
            assertFailsWith<IllegalArgumentException>(url) { host.render { it.evidenceLink(url, "A") } }
        }
        val publication = ExampleRenderContext(datastore, publication = true)
        // In a publication context, an https link to this host is refused.
        assertFailsWith<IllegalArgumentException> { publication.render { it.evidenceLink("https://other.test/a", "A") } }
    }

    @Test
    fun `formatting rejects unknown currencies and out-of-range precision`() {
        assertFailsWith<IllegalArgumentException> { host.money(1, "XYZ1") }
        assertFailsWith<IllegalArgumentException> { host.pct(0.5, precision = 7) }
        // 59,999 ms renders as 59s, so the duration is truncated rather than rounded up to 60s.
        assertEquals("59s", host.duration(java.time.Duration.ofMillis(59_999)))
    }
}
