package com.quameren.dashboard.sdk

data class PublicationRoute(
    val path: String,
    val state: DashboardRouteState,
) {
    init {
        // An unsafe path throws at construction, so every PublicationRoute holds a valid path.
        PublicationRules.requireSafePath(path)
    }

    /** The published file for this route. */
    val outputPath: String
        get() = PublicationRules.outputPath(path)
}
