/*
 * Holds one query result row as values aligned with its columns, read by position or by column
 * name ignoring case. The typed getters resolve names through value and then convert the raw
 * value; long, double and bytes give null for values they cannot convert.
 */
package com.quameren.dashboard.sdk

class Row internal constructor(val columns: List<Column>, private val values: List<Any?>) {
    init {
        require(columns.size == values.size) { "Row needs one value per column" }
    }

    val size: Int get() = values.size

    fun get(index: Int): Any? = values[index]

    /**
     * Returns each matching column's index field, so two columns both named "id" yield two
     * entries.
     */
    fun indexes(name: String): List<Int> =
        columns
            .filter { it.name.equals(name, ignoreCase = true) }
            .map { it.index }

    fun value(name: String): Any? {
        val matches = indexes(name)
        // Exactly one match is required, and that column's index is then used as a position in
        // values.
        require(matches.size == 1) {
            if (matches.isEmpty()) "No column named '$name'" else "Column '$name' is ambiguous"
        }
        return values[matches.single()]
    }

    fun string(name: String): String? = when (val value = value(name)) {
        null -> null
        is String -> value
        is ByteArray -> String(value, Charsets.UTF_8)
        else -> value.toString()
    }

    fun long(name: String): Long? = when (val value = value(name)) {
        null -> null
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

    fun double(name: String): Double? = when (val value = value(name)) {
        null -> null
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * Goes through long, so "1" or 2.0 gives true, 0 gives false, and "yes" gives null.
     */
    fun boolean(name: String): Boolean? = long(name)?.let { it != 0L }

    fun bytes(name: String): ByteArray? = when (val value = value(name)) {
        null -> null
        is ByteArray -> value.copyOf()
        is String -> value.toByteArray(Charsets.UTF_8)
        else -> null
    }

    /**
     * Byte arrays are copied so callers cannot change the row's stored bytes.
     */
    fun values(): List<Any?> = values.map { value ->
        when (value) {
            is ByteArray -> value.copyOf()
            else -> value
        }
    }
}
