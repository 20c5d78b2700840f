package com.quameren.dashboard.sdk

/**
 * Navigation target: a page and its parameters.
 */
data class Navigation(
    val page: String,
    val parameters: Map<String, String> = emptyMap()  // String key-value pairs for navigation
)
