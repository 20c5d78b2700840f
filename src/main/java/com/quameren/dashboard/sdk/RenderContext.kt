/*
 * Base for rendering one dashboard page, where a subclass supplies query execution, action tokens,
 * the snapshot revision and publication settings, and the public helpers build on those. Every
 * query helper goes through executeQuery; query and queryNamed throw on truncated rows, while the
 * bounded variants return them as they are. Links and asset names are checked and then passed to
 * the overridable URL resolvers, which the collection host also reaches through link. When
 * publicationTarget is true, forms are rendered inert and evidence links become direct anchors to
 * declared hosts. The formatters use the context's locale and zone and return MISSING_VALUE for
 * null input.
 */
package com.quameren.dashboard.sdk

import java.math.BigDecimal
import java.net.URI
import java.text.NumberFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import kotlinx.html.FORM
import kotlinx.html.FlowContent
import kotlinx.html.FormMethod
import kotlinx.html.InputType
import kotlinx.html.a
import kotlinx.html.div
import kotlinx.html.form as htmlForm
import kotlinx.html.input
import kotlinx.html.span
import kotlinx.html.stream.createHTML

/**
 * renderedAt, locale and zoneId are fixed for the whole context. The formatters read locale and
 * zoneId, and dataAsOf copies renderedAt into the metadata.
 */
public abstract class RenderContext(
    public val renderedAt: Instant,
    public val locale: Locale,
    public val zoneId: ZoneId,
) {
    /**
     * The label is null for unnamed queries. The returned Rows may be truncated, and each caller
     * decides whether that is an error.
     */
    protected abstract fun executeQuery(label: String?, sql: String, params: List<Any?>): Rows
    /**
     * Called once per non-publication form, before its block runs. dataRevision is non-null only
     * for data-fresh forms.
     */
    protected abstract fun issueActionToken(actionId: String, dataRevision: Long?): String
    /**
     * When true, form renders no action URL or token, evidenceLink emits a plain anchor, and
     * collectionHost reports publication.
     */
    protected open val publicationTarget: Boolean get() = false
    /**
     * Empty by default, so on a publication target every evidence link is rejected unless a
     * subclass declares hosts.
     */
    protected open val publicationExternalLinkHosts: Set<String> get() = emptySet()

    // Subclasses may override these to emit other page and asset URL shapes.
    protected open fun resolvePageUrl(page: String, parameters: Map<String, List<String>>): String {
        // The '?' and query part are left out when encodeQuery returns an empty string, so a page
        // with no parameters yields just "../view/" plus the encoded page.
        val query = CollectionExecutor.encodeQuery(parameters)
        return buildString {
            append("../view/").append(CollectionExecutor.encodeComponent(page))
            if (query.isNotEmpty()) append('?').append(query)
        }
    }

    /**
     * Reached only through asset, which has already limited name to one non-blank path segment.
     */
    protected open fun resolveAssetUrl(name: String): String =
        "../asset/" + CollectionExecutor.encodeComponent(name)

    /**
     * A truncated result becomes a DashboardQueryTruncatedException carrying no label, instead of
     * returning partial rows.
     */
    public fun query(sql: String, vararg args: Any?): Rows =
        executeQuery(null, sql, args.toList()).requireComplete(null)

    public fun queryNamed(label: String, sql: String, vararg args: Any?): Rows {
        // The blank check runs before any query is executed.
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, args.toList()).requireComplete(label)
    }

    // Unlike query, the bounded variants return truncated results without rejecting them.
    public fun queryBounded(sql: String, vararg args: Any?): Rows = executeQuery(null, sql, args.toList())

    public fun queryBoundedNamed(label: String, sql: String, vararg args: Any?): Rows {
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, args.toList())
    }

    /**
     * Complete results pass through unchanged. Truncated ones throw with the label and the
     * rowCount that was returned.
     */
    private fun Rows.requireComplete(label: String?): Rows {
        if (!truncated) return this
        throw DashboardQueryTruncatedException(label, rowCount)
    }

    /**
     * executeQuery is passed as a function reference, so these operational queries skip
     * requireComplete here.
     */
    public fun operationalSnapshot(
        automationLimit: Int = OperationalQueries.DEFAULT_LIMIT,
        runLimit: Int = OperationalQueries.DEFAULT_LIMIT,
    ): DashboardOperationalSnapshot =
        OperationalQueries.snapshot(::executeQuery, automationLimit, runLimit)

    public fun automations(limit: Int = OperationalQueries.DEFAULT_LIMIT): List<DashboardAutomationSummary> =
        OperationalQueries.automations(::executeQuery, limit)

    public fun recentRuns(limit: Int = OperationalQueries.DEFAULT_LIMIT): List<DashboardRunSummary> =
        OperationalQueries.recentRuns(::executeQuery, limit)

    /**
     * Only values from the allowlist are ever returned, never the key itself. For example, key
     * "bogus" with allowed {"name" to "name ASC"} and default "name" yields "name ASC". The
     * default check runs even when key is valid.
     */
    public fun orderBy(key: String?, allowed: Map<String, String>, default: String): String {
        require(allowed.containsKey(default)) { "The default ORDER BY key must be allowlisted" }
        return allowed[key] ?: allowed.getValue(default)
    }

    public fun orderDirection(direction: SortDirection): String = direction.sql

    /**
     * Each single value is wrapped in a one-element list, so both overloads share the size checks
     * below.
     */
    public fun link(page: String, parameters: Map<String, String> = emptyMap()): String =
        link(DashboardRouteState(page, parameters.mapValues { (_, value) -> listOf(value) }))

    public fun link(route: DashboardRouteState): String {
        // The limit counts the number of parameters and also the length of every key and value.
        // Going over any one of them fails the whole link.
        val tooLarge = route.parameters.size > PublicationRules.MAX_PARAMETERS ||
            route.parameters.entries.any { (key, values) ->
                key.length > PublicationRules.MAX_PARAMETER_CHARS ||
                    values.any { value -> value.length > PublicationRules.MAX_PARAMETER_CHARS }
            }
        require(!tooLarge) { "Dashboard link parameters are too large" }
        return resolvePageUrl(route.page, route.parameters)
    }

    public fun asset(name: String): String {
        // Slashes and backslashes are rejected, so the name stays one segment under "../asset/".
        require(name.isNotBlank() && name.length <= 200 && '/' !in name && '\\' !in name) {
            "Asset names are bounded single path segments"
        }
        return resolveAssetUrl(name)
    }

    public fun collection(
        id: String,
        state: ViewState,
        rows: Rows,
        rowId: CollectionField.Text,
        sorts: List<CollectionSort>,
        defaultSort: String,
        search: List<CollectionField.Text> = emptyList(),
        variants: List<CollectionVariant> = emptyList(),
        metrics: List<CollectionVariantMetric> = emptyList(),
        filters: List<CollectionFilter> = emptyList(),
        membership: List<CollectionMembership> = emptyList(),
        pageSize: Int = CollectionRules.DEFAULT_PAGE_SIZE,
        maxRows: Int = CollectionRules.DEFAULT_MAX_ROWS,
    ): Collection {
        val spec = CollectionSpec(
            id = id,
            rowId = rowId,
            search = search,
            variants = variants,
            metrics = metrics,
            filters = filters,
            sorts = sorts,
            defaultSort = defaultSort,
            pageSize = pageSize,
            maxRows = maxRows,
            membership = membership,
        )

        // A blank page in the view state falls back to DEFAULT_PAGE, and that result must still
        // match PAGE_ID.
        val pageId = state.page.takeIf(String::isNotBlank) ?: DEFAULT_PAGE
        require(PublicationRules.PAGE_ID.matches(pageId)) {
            "A collection needs a valid page id in its view state"
        }
        // Both the rows and the selection are derived from the same spec, so paging and sorting
        // limits apply to both.
        val source = CollectionExecutor.rows(spec, rows)

        return Collection(
            host = collectionHost,
            spec = spec,
            page = pageId,
            rows = source,
            selection = CollectionExecutor.selection(spec, state),
        )
    }

    public fun FlowContent.panel(id: String, block: FlowContent.() -> Unit) {
        // Render to a detached string first so a failing block yields a fallback panel
        // instead of partly written markup in the parent.
        require(id.isNotBlank()) { "A panel id cannot be blank" }
        // If the block throws partway through, nothing from it reaches the parent, because only
        // the detached string is written out.
        val generated = runCatching {
            createHTML(prettyPrint = false).div(classes = "panel") {
                attributes["data-panel"] = id
                block()
            }
        }.getOrElse { cause ->
            if (cause is VirtualMachineError || cause is ThreadDeath || cause is LinkageError) throw cause
            // The error text is escaped and bounded.
            createHTML(prettyPrint = false).div(classes = "panel missing") {
                attributes["data-panel"] = id
                div(classes = "eyebrow") { +"Panel unavailable" }
                div(classes = "dim") { +(cause.message?.take(240) ?: cause::class.simpleName.orEmpty()) }
            }
        }
        // generated is markup built by kotlinx.html with its text already escaped, so it is
        // inserted without escaping it again.
        consumer.onTagContentUnsafe { +generated }
    }

    public fun FlowContent.form(
        actionId: String,
        dataFresh: Boolean = false,
        cssClass: String = "stack",
        block: FORM.() -> Unit,
    ) {
        // The same pattern keeps the id safe both as an attribute value and as a URL path
        // component.
        require(ACTION_ID.matches(actionId)) { "An action id must contain 1-100 letters, digits, dashes, or underscores" }
        // On a publication target, the form gets no action URL, no token and no revision field,
        // and dataFresh is never checked.
        if (publicationTarget) {
            htmlForm(classes = cssClass) {
                attributes[INERT_ACTION_ATTRIBUTE] = actionId
                block()
            }
            return
        }
        htmlForm(
            action = "../action/" + CollectionExecutor.encodeComponent(actionId),
            method = FormMethod.post,
            classes = cssClass,
        ) {
            // A data-fresh action carries the snapshot revision it was rendered against.
            val revision = if (dataFresh) {
                // A data-fresh form fails to render at all when the subclass has no revision,
                // rather than posting without one.
                snapshotDataRevision ?: throw IllegalStateException(
                    "A data-fresh action requires a datastore snapshot revision",
                )
            } else {
                null
            }
            // The token field comes before the caller's block, and the revision field is added
            // only when dataFresh is set.
            input(type = InputType.hidden, name = ACTION_TOKEN_FIELD) {
                value = issueActionToken(actionId, revision)
            }
            revision?.let {
                input(type = InputType.hidden, name = DATA_REVISION_FIELD) { value = it.toString() }
            }
            block()
        }
    }

    // Renders a form that submits the URL to the given action.
    public fun FlowContent.externalLink(actionId: String, url: String, label: String) {
        // Uses the default "stack" class and dataFresh false. Unlike evidenceLink, the url is
        // posted without parsing or a scheme check.
        form(actionId) {
            input(type = InputType.hidden, name = "url") { value = url }
            input(type = InputType.submit, classes = "action") { value = label }
        }
    }

    // Publication targets get a direct link only for declared hosts; otherwise the URL is
    // submitted to the open-external action.
    public fun FlowContent.evidenceLink(
        url: String,
        label: String,
        cssClass: String = "link",
    ) {
        // A URI syntax error becomes null, so callers see the require message instead of a
        // URISyntaxException.
        val parsed = runCatching { URI(url.trim()) }.getOrNull()
        require(parsed != null) { "Evidence link is not a valid URL" }
        require(parsed.scheme.equals("https", ignoreCase = true) && !parsed.host.isNullOrBlank() && parsed.userInfo == null) {
            "Evidence links must be absolute HTTPS URLs without credentials"
        }
        if (!publicationTarget) {
            // Outside publication, the normalized URL is posted to the open-external action in an
            // inline form.
            form(OPEN_EXTERNAL_ACTION_ID, false, "inline") {
                input(type = InputType.hidden, name = "url") { value = parsed.toString() }
                input(type = InputType.submit, classes = cssClass) { value = label }
            }
            return
        }

        // "Example.COM." becomes "example.com". Declared hosts are compared as given, so they must
        // be lowercase and have no trailing dot to match.
        val host = parsed.host.lowercase(Locale.ROOT).trimEnd('.')
        require(host in publicationExternalLinkHosts) {
            "Evidence link host '$host' is not declared in the dashboard's publication externalLinkHosts"
        }
        // The link opens in a new tab, and rel keeps the opened page from reaching this window or
        // getting a referrer.
        a(href = parsed.toString(), classes = cssClass) {
            attributes["target"] = "_blank"
            attributes["rel"] = "noopener noreferrer"
            +label
        }
    }

    // Formats an amount in minor units using the context's locale.
    public fun money(amount: Long?, currencyCode: String): String {
        if (amount == null) return MISSING_VALUE
        // Currency.getInstance throws IllegalArgumentException for an unknown code, after it has
        // been uppercased.
        val currency = Currency.getInstance(currencyCode.uppercase(Locale.ROOT))
        val fractionDigits = currency.defaultFractionDigits.coerceAtLeast(0)
        return NumberFormat.getCurrencyInstance(locale).apply {
            // The amount is in minor units: 12345 in USD (2 fraction digits) becomes 123.45;
            // currencies reporting -1 fraction digits are treated as 0. The shown fraction
            // digits follow the currency, not the locale.
            this.currency = currency
            minimumFractionDigits = fractionDigits
            maximumFractionDigits = fractionDigits
        }.format(BigDecimal.valueOf(amount).movePointLeft(fractionDigits))
    }

    /**
     * The percent formatter multiplies by 100, so 0.1234 with precision 1 prints as "12.3%" in an
     * English locale.
     */
    public fun pct(value: Number?, precision: Int = 1): String {
        if (value == null) return MISSING_VALUE
        require(precision in 0..6) { "Percent precision must be between 0 and 6" }
        return NumberFormat.getPercentInstance(locale).apply {
            minimumFractionDigits = precision
            maximumFractionDigits = precision
        }.format(value)
    }

    /**
     * 3725 s prints "1h 2m" with the seconds dropped, and 125 s prints "2m 5s". Nanoseconds are
     * ignored because only seconds is read.
     */
    public fun duration(value: Duration?): String {
        if (value == null) return MISSING_VALUE
        val negative = value.isNegative
        val totalSeconds = value.abs().seconds
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        val text = when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
        // A negative duration is formatted from its absolute value and gets a minus sign in front.
        return if (negative) "\u2212$text" else text
    }

    public fun instant(value: Instant?): String {
        if (value == null) return MISSING_VALUE
        // MEDIUM style follows the locale's conventions, with the instant shown in zoneId.
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(zoneId)
            .format(value)
    }

    /**
     * An explicit freshness always wins. Otherwise a null asOf gives UNKNOWN and a known one gives
     * FRESH.
     */
    public fun dataAsOf(asOf: Instant?, freshness: FreshnessStatus? = null): RenderMetadata =
        RenderMetadata(
            renderedAt = renderedAt,
            dataAsOf = asOf?.let(DataAsOf::Known) ?: DataAsOf.Unknown,
            freshness = freshness ?: if (asOf == null) FreshnessStatus.UNKNOWN else FreshnessStatus.FRESH,
        )

    public companion object {
        public const val MISSING_VALUE: String = "\u2014"
        // Limits action ids to 1-100 characters from letters, digits, underscore and dash.
        private val ACTION_ID = Regex("[A-Za-z0-9_-]{1,100}")
        public const val ACTION_TOKEN_FIELD: String = "_ipek_action_token"
        public const val DATA_REVISION_FIELD: String = "_ipek_data_revision"
        public const val DEFAULT_PAGE: String = "overview"
        public const val INERT_ACTION_ATTRIBUTE: String = "data-ipek-inert-action"
        public const val OPEN_EXTERNAL_ACTION_ID: String = "ipek-open-external"
    }

    /**
     * Page URLs for collections go through link, so the same parameter limits and resolvePageUrl
     * override apply to them.
     */
    private val collectionHost = object : CollectionHost {
        override val publication: Boolean get() = publicationTarget
        override fun pageUrl(page: String, parameters: Map<String, List<String>>): String =
            this@RenderContext.link(DashboardRouteState(page, parameters))
    }

    /**
     * Read only when rendering a data-fresh form outside publication.
     */
    protected abstract val snapshotDataRevision: Long?

    public fun FlowContent.pageLink(page: String, label: String, parameters: Map<String, String> = emptyMap()) {
        // Goes through link, so oversized parameters throw instead of rendering.
        a(href = link(page, parameters), classes = "link") { +label }
    }

    public fun FlowContent.missingValue() {
        // Renders the same MISSING_VALUE text the formatters return for null, styled as dim.
        span(classes = "dim") { +MISSING_VALUE }
    }
}
