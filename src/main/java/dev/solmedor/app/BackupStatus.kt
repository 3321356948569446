package dev.solmedor.app

/** Where the backup taken before a review stands. */
sealed interface BackupStatus {
    data object Running : BackupStatus
    data object Saved : BackupStatus
    data class Failed(val message: String) : BackupStatus
}
