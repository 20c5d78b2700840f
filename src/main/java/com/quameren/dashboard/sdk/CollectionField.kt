/*
 * Names a typed collection column; the init check runs for every subclass, so no field holds an
 * invalid name.
 */
package com.quameren.dashboard.sdk

sealed class CollectionField private constructor(val column: String) {
    class Text(column: String) : CollectionField(column)
    class Time(column: String) : CollectionField(column)
    class Numeric(column: String) : CollectionField(column)

    init {
        require(column.matches(COLUMN)) { "Collection field '$column' must be a bounded column name" }
    }

    companion object {
        /**
         * Letter or underscore first, at most 64 characters; '9a' fails.
         */
        private val COLUMN = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")
        fun text(column: String) = Text(column)
        fun instant(column: String) = Time(column)
        fun number(column: String) = Numeric(column)
    }
}
