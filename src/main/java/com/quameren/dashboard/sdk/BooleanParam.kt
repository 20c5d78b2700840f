/*
 * Runtime-retained property annotation for a yes/no parameter; omitted fields default to false,
 * Yes/No labels and Int.MAX_VALUE order.
 */
package com.quameren.dashboard.sdk

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class BooleanParam(
    val name: String,
    val description: String = "",
    val defaultValue: Boolean = false,
    val trueLabel: String = "Yes",
    val falseLabel: String = "No",
    val order: Int = Int.MAX_VALUE,
)
