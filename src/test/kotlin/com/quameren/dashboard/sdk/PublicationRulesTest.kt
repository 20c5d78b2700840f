/*
 * Tests that the publication model rejects bad input when it is built: unsafe output paths,
 * malformed columns and datasets, oversized payloads, and empty action bodies or plans. Each case
 * builds a value that breaks one rule and expects IllegalArgumentException. A few cases instead
 * check the value that valid input produces.
 */
package com.quameren.dashboard.sdk

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

/** The limits that published paths, datasets, payloads and actions rest on. */
class PublicationRulesTest {
    /**
     * A valid TEXT column named id, used as the id column by the dataset and payload cases below.
     */
    private val id = PublicationColumn("id", PublicationColumnType.TEXT)

    @Test
    fun `publication paths refuse anything that could leave the output tree`() {
        // Each entry must be refused, including a 201-character path and a path with seven
        // segments.
        for (path in listOf("", "/abs", "dir/", "a\\b", "a?b", "a#b", "a%2fb", "a//b", "./a", "A/b", "x.html/y", "a/b/c/d/e/f/g", "a".repeat(201))) {
            assertFailsWith<IllegalArgumentException>(path) { PublicationRules.requireSafePath(path) }
        }
        // A lower-case, multi-segment path ending in a file name passes, so the refusals above
        // come from the specific forms listed and not from nesting alone.
        PublicationRules.requireSafePath("reports/2026-q1/summary.html")
        assertFailsWith<IllegalArgumentException> { PublicationRoute("../up", DashboardRouteState("report")) }
        // The page lives two directories deep, so reaching the root page needs two parent steps.
        assertEquals("../../index.html", PublicationRules.relativeUrl("a/b/index.html", "index.html"))
        // From a root-level page, an empty target resolves to index.html.
        assertEquals("index.html", PublicationRules.relativeUrl("index.html", ""))
    }

    @Test
    fun `datasets and columns enforce their limits`() {
        assertFailsWith<IllegalArgumentException> { PublicationColumn("Name", PublicationColumnType.TEXT) }
        assertFailsWith<IllegalArgumentException> { PublicationColumn("n", PublicationColumnType.NUMBER, unit = " ") }
        assertFailsWith<IllegalArgumentException> { PublicationColumn("n", PublicationColumnType.NUMBER, thirdPartyText = true) }
        assertFailsWith<IllegalArgumentException> { PublicationColumn("n", PublicationColumnType.TEXT, description = "d".repeat(501)) }
        // Defaults describe a valid dataset, so each call below breaks exactly one rule.
        fun dataset(
            datasetId: String = "items",
            idColumn: String = "id",
            columns: List<PublicationColumn> = listOf(id),
            rows: List<Map<String, Any?>> = emptyList(),
        ) = PublicationDataset(datasetId, "Items", idColumn = idColumn, columns = columns, rows = rows)
        assertFailsWith<IllegalArgumentException> { dataset(datasetId = "index") }
        assertFailsWith<IllegalArgumentException> { dataset(datasetId = "-items") }
        assertFailsWith<IllegalArgumentException> { dataset(idColumn = "key") }
        assertFailsWith<IllegalArgumentException> { dataset(columns = emptyList()) }
        assertFailsWith<IllegalArgumentException> { dataset(columns = listOf(id, PublicationColumn("id", PublicationColumnType.INTEGER))) }
        // The id column is refused here when its type is NUMBER.
        assertFailsWith<IllegalArgumentException> { dataset(columns = listOf(PublicationColumn("id", PublicationColumnType.NUMBER))) }
        // 10,001 rows passed eagerly are refused at construction.
        assertFailsWith<IllegalArgumentException> { dataset(rows = List(10_001) { mapOf("id" to "$it") }) }
        assertFailsWith<IllegalArgumentException> { PublicationDataset("items", " ", idColumn = "id", columns = listOf(id), rows = emptyList()) }
        // With a rowSource, construction succeeds and the same row limit is only enforced when
        // rows is read.
        val lazy = PublicationDataset("items", "Items", idColumn = "id", columns = listOf(id), rowSource = { List(10_001) { mapOf("id" to "$it") } })
        assertFailsWith<IllegalArgumentException> { lazy.rows }
    }

    @Test
    fun `a payload holds at most twenty datasets with unique ids`() {
        val datasets = List(21) { PublicationDataset("d$it", "D", idColumn = "id", columns = listOf(id), rows = emptyList()) }
        assertFailsWith<IllegalArgumentException> { DashboardData(datasets, asOf = null) }
        assertFailsWith<IllegalArgumentException> { DashboardData(listOf(datasets[0], datasets[0]), asOf = null) }
        // An explicitly given freshness is kept as is, even with an as-of time set.
        assertEquals(FreshnessStatus.UNKNOWN, DashboardData(emptyList(), java.time.Instant.EPOCH, FreshnessStatus.UNKNOWN).freshness)
    }

    @Test
    fun `action bodies and plans refuse empty content`() {
        assertFailsWith<IllegalArgumentException> { ActionBody(" ", listOf(ActionValue.Literal("x"))) }
        assertFailsWith<IllegalArgumentException> { ActionBody("text/plain", emptyList()) }
        val plan = ActionResult.Plan(listOf(ActionStep.OpenExternal("https://x.test")))
        // copy goes through the constructor, so the non-empty steps check also applies to copies.
        assertFailsWith<IllegalArgumentException> { plan.copy(steps = emptyList()) }
    }
}
