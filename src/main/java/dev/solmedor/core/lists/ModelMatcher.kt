package dev.solmedor.core.lists

/**
 * Ranks published lists against what a device reports about itself.
 */
object ModelMatcher {

    /** Score meaning the list names this exact hardware. */
    const val EXACT = 90
    private const val SIMILAR = 20

    /**
     * Every rule scores at least 40, so the cutoff drops only lists that match nothing; ties sort
     * by id.
     */
    fun match(tv: TvInfo, lists: List<DebloatList>, limit: Int = 3): List<ListMatch> =
        lists.map { ListMatch(it, score(tv, it)) }
            .filter { it.score >= SIMILAR }
            .sortedWith(compareByDescending<ListMatch> { it.score }.thenBy { it.list.id })
            .take(limit)

    internal fun score(tv: TvInfo, list: DebloatList): Int {
        val idTokens = tokens(list.title) + tokens(list.id.replace('-', ' '))
        val flat = compact(list.title + " " + list.id)

        // Rules take the maximum, never a sum: 100 for codename, 95 for model, 60 or 40 for brand.
        var best = 0

        // The device or board codename is the most specific thing available.
        val codenames = listOf(tv.device, tv.product)
            .map { it.lowercase() }
            .filter { it.length >= 3 }
        if (codenames.any { it in idTokens }) best = maxOf(best, EXACT + 10)

        // The marketing model, with separators removed: "55S435", "QN55Q60".
        val model = compact(tv.model)
        // The substring check lets "55-S435" (compacted to "55s435") match a title "TCL 55S435";
        // needing four characters avoids chance hits.
        if (model.length >= 4 && (model in idTokens || model in flat)) {
            best = maxOf(best, EXACT + 5)
        }

        // Brand-level fallback, scored higher when the list names the same Android major release.
        val makers = listOf(tv.brand, tv.manufacturer).map { it.lowercase() }.filter { it.length >= 2 }
        // The id prefix lets two-letter brands match, since tokens need three characters.
        if (makers.any { it in idTokens || list.id.startsWith("$it-") }) {
            // "12.1" gives "12", matched as "Android 12" or "Google TV 12" in the title or second
            // header line.
            val major = tv.release.substringBefore('.')
            val sameLine = major.isNotEmpty() &&
                Regex("""\b(android|google) tv $major\b|\bandroid $major\b""", RegexOption.IGNORE_CASE)
                    .containsMatchIn(list.title + " " + list.header.getOrNull(1).orEmpty())
            best = maxOf(best, if (sameLine) 60 else 40)
        }

        return best
    }

    private fun tokens(s: String): Set<String> =
        s.lowercase().split(Regex("[^a-z0-9_]+")).filter { it.length >= 3 }.toSet()

    private fun compact(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")
}
