package com.quameren.dashboard.sdk

import kotlinx.html.HTMLTag

/** Copies the item's attributes onto this tag. */
fun HTMLTag.item(collectionItem: CollectionItem) {
    // Each attribute assignment replaces any existing attribute of the same name on the tag.
    collectionItem.attributes.forEach { (name, value) -> attributes[name] = value }
}
