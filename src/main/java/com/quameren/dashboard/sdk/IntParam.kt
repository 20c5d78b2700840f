/*
 * Annotation, kept at runtime, that attaches integer parameter metadata (name, default, bounds,
 * step, order) to a property.
 */
package com.quameren.dashboard.sdk

@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class IntParam(
    val name: String,
    val description: String = "",
    val defaultValue: Int = 0,
    val min: String = "",
    val max: String = "",
    val step: Int = 1,
    val order: Int = Int.MAX_VALUE,
)
