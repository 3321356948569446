/*
 * Restore progress is idle, running with a count, or finished with a message and a success flag.
 */
package dev.solmedor.app

/** UI-facing restore state. */
sealed interface RestoreUi {
    data object Idle : RestoreUi
    data class Running(val count: Int) : RestoreUi
    data class Finished(val message: String, val ok: Boolean) : RestoreUi
}
