package com.quameren.dashboard.sdk

/**
 * What a tool gets to read while handling an action.
 */
public interface ActionContext {

    /** The node's own setting, or null when it was never set. */
    public fun setting(name: String): String?
}
