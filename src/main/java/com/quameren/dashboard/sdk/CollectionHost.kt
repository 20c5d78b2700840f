package com.quameren.dashboard.sdk

interface CollectionHost {
    val publication: Boolean
    fun pageUrl(path: String, parameters: Map<String, List<String>>): String
}
