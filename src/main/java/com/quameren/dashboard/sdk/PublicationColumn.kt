package com.quameren.dashboard.sdk

/** One column of a [PublicationDataset]'s fixed shape. */
data class PublicationColumn(
    val name: String,
    val type: PublicationColumnType,
    /** A short, plain description of what the column holds. */
    val description: String = "",
    /** The unit of the column's values (for example `km`), or null. */
    val unit: String? = null,
    /**
     * True for a free-text cell that may carry third-party content. Only a
     * TEXT column may set it.
     */
    val thirdPartyText: Boolean = false,
) {
    init {
        // Names are checked against PublicationRules.DATASET_COLUMN when constructed, so an
        // invalid column can never exist.
        require(PublicationRules.DATASET_COLUMN.matches(name)) {
            "Dataset column '$name' must be lowercase snake_case: a letter, then letters, digits or underscores (max 64)"
        }
        require(description.length <= PublicationRules.MAX_COLUMN_DESCRIPTION_CHARS) {
            "Dataset column '$name' has a description over 500 characters"
        }
        // A unit must be null or 1-32 characters and not blank; an empty or whitespace unit is
        // rejected rather than treated as none.
        require(unit == null || (unit.isNotBlank() && unit.length <= PublicationRules.MAX_UNIT_CHARS)) {
            "Dataset column '$name' needs a unit of 1-32 characters, or none"
        }
        // thirdPartyText on any non-TEXT type is rejected at construction.
        require(!thirdPartyText || type == PublicationColumnType.TEXT) {
            "Dataset column '$name' can mark thirdPartyText only on a TEXT column"
        }
    }
}
