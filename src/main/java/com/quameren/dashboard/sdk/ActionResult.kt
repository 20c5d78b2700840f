package com.quameren.dashboard.sdk

/**
 * What pressing an action came to:
 *
 * * [Plan] — the steps to perform.
 * * [Rejected] — the action was refused, with a message saying why.
 * * [NotSupported] — the action is not supported.
 */
public sealed interface ActionResult {

    public data class Plan(
        val steps: List<ActionStep>,
        /** Ask for consent before any step. */
        val confirm: Boolean = false,
        val successMessage: String? = null,
        val redirect: Navigation? = null,
    ) : ActionResult {
        /**
         * An empty step list throws IllegalArgumentException, from the constructor and from
         * copy().
         */
        init {
            require(steps.isNotEmpty()) { "An action plan needs at least one step" }
        }
    }

    public data class Rejected(val message: String) : ActionResult

    /**
     * There is one shared instance, and it carries no message, unlike Rejected.
     */
    public data object NotSupported : ActionResult
}
