package com.quameren.dashboard.sdk

/**
 * A file's name, media type and content.
 */
data class InputArtifact(
    val fileName: String,
    val mediaType: String,
    val content: String,
)
