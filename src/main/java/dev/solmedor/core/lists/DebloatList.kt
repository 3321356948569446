package dev.solmedor.core.lists

/**
 * A debloat list: its header lines, the entries to remove, optional entries
 * and the packages to keep.
 */
data class DebloatList(
    val id: String,
    val title: String,
    val header: List<String>,
    val entries: List<ListEntry>,
    val optional: List<ListEntry>,
    val stockLauncher: String?,
    val keep: Set<String>,
    /** Whether the list targets Amazon Fire OS. */
    val isFireOs: Boolean,
    /** Whether the list needs packages hidden. */
    val needsHide: Boolean,
) {
    /**
     * Only the removal entries, in their order, duplicates included. Optional entries and keep are
     * left out.
     */
    val packages: List<String> get() = entries.map { it.pkg }
}
