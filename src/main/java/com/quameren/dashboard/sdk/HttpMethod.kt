package com.quameren.dashboard.sdk

/** The request method of an [ActionStep.HttpRequest]. */
enum class HttpMethod {
    /**
     * The constants are named after the standard HTTP request methods.
     */
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
}
