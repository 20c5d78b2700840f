package com.quameren.dashboard.sdk

/** Declares a string parameter on a property. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class StringParam(
    val name: String,
    val description: String = "",
    val defaultValue: String = "",
    val multiline: Boolean = false,
    val placeholder: String = "",
    val password: Boolean = false,
    val required: Boolean = false,
    val order: Int = Int.MAX_VALUE,
)
