package com.quameren.dashboard.sdk

/** URL-safe sort direction for dashboard table views. */
enum class SortDirection(val queryValue: String, val sql: String) {
    ASC("asc", "ASC"),
    DESC("desc", "DESC");

    companion object {
        /**
         * A null or unknown value falls back to ASC instead of failing; matching ignores case, so
         * "DESC" parses too.
         */
        fun parse(value: String?): SortDirection = entries.firstOrNull { it.queryValue.equals(value, true) } ?: ASC
    }
}
