package com.quameren.dashboard.sdk

/**
 * One column of a table.
 *
 * [index] is its position, [name] its name, and [declaredType] its declared type,
 * or null when none is declared.
 */
data class Column(val index: Int, val name: String, val declaredType: String? = null)
