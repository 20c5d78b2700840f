package com.quameren.dashboard.sdk

/**
 * What the user has said about an action: which one, and the answers they gave.
 *
 * A parameter maps to a list, because one key can be given more than once.
 */
public data class ActionRequest(
    /** The id of the pressed action. */
    val id: String,
    val parameters: Map<String, List<String>> = emptyMap(),
) {
    /** The first answer for [name], or null when there is none. */
    public fun first(name: String): String? = parameters[name]?.firstOrNull()

    /** Every answer for [name], in order; empty when there is none. */
    public fun all(name: String): List<String> = parameters[name].orEmpty()
}
