package com.quameren.dashboard.sdk

/**
 * The body of an HTTP action: its media type and the segments it is built from.
 *
 * The media type must not be blank, and there must be at least one segment.
 */
public data class ActionBody(
    val mediaType: String,
    val segments: List<ActionValue>,
) {
    /**
     * These checks run in the constructor, so copy() with a blank media type or no segments also
     * throws IllegalArgumentException.
     */
    init {
        require(mediaType.isNotBlank()) { "An HTTP action body needs a media type" }
        require(segments.isNotEmpty()) { "An HTTP action body needs at least one segment" }
    }
}
