package dev.solmedor.core.lists

/**
 * One package line of a list: the section it stands under and the comment after it.
 * [optionalVariant] marks an entry that the list keeps commented out.
 */
data class ListEntry(
    val pkg: String,
    val section: String,
    val note: String,
    val optionalVariant: Boolean = false,
)
