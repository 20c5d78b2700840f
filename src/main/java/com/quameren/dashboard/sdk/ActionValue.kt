/*
 * A value given literally or named as a secret or setting.
 */
package com.quameren.dashboard.sdk

sealed interface ActionValue {
    data class Literal(val value: String) : ActionValue
    data class Secret(val name: String) : ActionValue
    data class Setting(val name: String) : ActionValue
}
