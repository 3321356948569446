/*
 * Three sealed results each carry the enabled package list; Done adds a home-restored flag and
 * Partial the packages still off.
 */
package dev.solmedor.core.ops

/** Result of a restore run. */
sealed interface RestoreOutcome {
    data class Done(val enabled: List<String>, val homeRestored: Boolean) : RestoreOutcome
    data class Disconnected(val enabled: List<String>) : RestoreOutcome
    data class Partial(val enabled: List<String>, val stillOff: List<String>) : RestoreOutcome
}
