package dev.solmedor.core.ops

/** The final state of a debloat run. */
sealed interface DebloatOutcome {
    /**
     * Every outcome carries the per-package results gathered so far, so a run that ends early
     * still reports them.
     */
    val results: List<PkgResult>

    data class Finished(override val results: List<PkgResult>) : DebloatOutcome

    /** Stopped early for a reason that isn't a dropped connection. */
    data class Stopped(override val results: List<PkgResult>, val reason: String) : DebloatOutcome

    /** The TV disconnected mid-run. */
    data class Disconnected(override val results: List<PkgResult>) : DebloatOutcome

    /**
     * Only Disabled results are counted; other result kinds add nothing.
     */
    val disabledCount: Int get() = results.count { it is PkgResult.Disabled }
}
