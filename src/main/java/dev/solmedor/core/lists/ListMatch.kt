package dev.solmedor.core.lists

/** A list ranked against a TV; [exact] when the list names this very hardware. */
data class ListMatch(val list: DebloatList, val score: Int) {
    val exact: Boolean get() = score >= ModelMatcher.EXACT
}
