/*
 * Five sealed cases all expose pkg; only Skipped and Failed add a reason text, and a when over the
 * sealed set can be exhaustive.
 */
package dev.solmedor.core.ops

/** Outcome of acting on one package. */
sealed interface PkgResult {
    val pkg: String

    data class Disabled(override val pkg: String) : PkgResult
    data class Skipped(override val pkg: String, val reason: String) : PkgResult
    data class NotInstalled(override val pkg: String) : PkgResult
    data class AlreadyOff(override val pkg: String) : PkgResult
    data class Failed(override val pkg: String, val reason: String) : PkgResult
}
