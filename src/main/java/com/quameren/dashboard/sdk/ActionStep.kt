/*
 * Defines the closed set of step kinds an action can carry, so a `when` over ActionStep must
 * handle all six.
 */
package com.quameren.dashboard.sdk

sealed interface ActionStep {
    data class Navigate(val destination: Navigation) : ActionStep
    data class HttpRequest(
        val method: HttpMethod,
        val url: String,
        val headers: Map<String, ActionValue> = emptyMap(),
        val body: ActionBody? = null,
    ) : ActionStep
    data class RunWorkflow(val workflowId: String, val input: InputArtifact? = null) : ActionStep
    data class OpenRun(val workflowId: String, val runId: String) : ActionStep
    data class OpenExternal(val url: String) : ActionStep
    /**
     * Arguments are kept apart from the SQL text, and requiresFreshData defaults to true.
     */
    data class DatastoreWrite(
        val sql: String,
        val arguments: List<Any?> = emptyList(),
        val requiresFreshData: Boolean = true,
    ) : ActionStep
}
