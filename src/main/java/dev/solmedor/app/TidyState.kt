package dev.solmedor.app

import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.ops.PkgResult

/** The Tidy screen's slice. */
data class TidyState(
    val order: List<Candidate> = emptyList(),
    val results: Map<String, PkgResult> = emptyMap(),
    val saving: Boolean = false,
    val reconnecting: Boolean = false,
    val stopReason: String? = null,
    val finished: Boolean = false,
) {
    /** The running "gone" count, derived from [results]. */
    val disabledCount: Int get() = results.values.count { it is PkgResult.Disabled }
}
