/*
 * Immutable review-step state whose defaults start with the backup running, no list title, and
 * nothing listed, selected or kept.
 */
package dev.solmedor.app

import dev.solmedor.core.lists.Candidate

data class ReviewState(
    val backup: BackupStatus = BackupStatus.Running,
    val listTitle: String? = null,
    val exact: Boolean = false,
    val candidates: List<Candidate> = emptyList(),
    val selected: Set<String> = emptySet(),
    val kept: List<String> = emptyList(),
    val noList: Boolean = false,
)
