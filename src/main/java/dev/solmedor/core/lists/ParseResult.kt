package dev.solmedor.core.lists

/** The outcome of parsing one list file. */
sealed interface ParseResult {
    data class Ok(val list: DebloatList) : ParseResult
    /**
     * Holds every reason found; parse returns this only when at least one exists.
     */
    data class Rejected(val id: String, val reasons: List<String>) : ParseResult
}
