package com.quameren.dashboard.sdk

/** How a [PublicationColumn]'s cells are to be interpreted. */
enum class PublicationColumnType {
    /** Free text. */
    TEXT,

    /** A decimal number. */
    NUMBER,

    /** A whole number. */
    INTEGER,

    /** True or false. */
    BOOLEAN,

    /** A point in time. */
    INSTANT,

    /** A resource identifier. */
    URL,

    /** An image. */
    IMAGE,
}
