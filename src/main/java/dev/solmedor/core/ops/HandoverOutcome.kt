/*
 * Lists every result a launcher handover can end in; since the interface is sealed, a `when` over
 * HandoverOutcome is exhaustive and needs no else branch.
 */
package dev.solmedor.core.ops

/** Outcome of a launcher handover. */
sealed interface HandoverOutcome {
    data class Done(val disabledStock: String?) : HandoverOutcome
    data class SetupWraithTookHome(val rolledBack: Boolean) : HandoverOutcome
    data object SignatureConflict : HandoverOutcome
    data class InstallBlocked(val output: String) : HandoverOutcome
    data class InstallFailed(val output: String) : HandoverOutcome
    data class StartFailed(val output: String) : HandoverOutcome
    data class UnknownHome(val owner: String?) : HandoverOutcome
    data class NeedsChoice(val claimants: Set<String>) : HandoverOutcome
    data class RolledBack(val homeNow: String?) : HandoverOutcome
    /**
     * Unlike RolledBack, this keeps the current home owner together with a rescue list of strings.
     */
    data class RollbackFailed(val homeNow: String?, val rescue: List<String>) : HandoverOutcome
    data object Disconnected : HandoverOutcome
}
