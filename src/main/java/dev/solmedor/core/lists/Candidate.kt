package dev.solmedor.core.lists

/**
 * One uninstall candidate shown to the user.
 *
 * [pkg] is the package identity; [label] is the row's display name and [note]
 * the list's comment for it.
 */
data class Candidate(
    val pkg: String,
    val label: String,
    val note: String,
    val group: Group,
    val selected: Boolean,
    val optional: Boolean,
)
