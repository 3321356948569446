package dev.solmedor.core.lists

/** Sorts a list's entries into the review's groups and turns them into candidates. */
object Grouping {

    /** Streaming apps are known by package alone, wherever a list files them. */
    private val STREAMING = setOf(
        "com.netflix.ninja", "com.google.android.youtube.tv", "com.google.android.youtube.tvmusic",
        "com.google.android.youtube.tvkids", "com.amazon.amazonvideo.livingroom", "com.disney.disneyplus",
        "com.hulu.livingroomplus", "com.wbd.stream", "in.startv.hotstar", "com.spotify.tv.android",
        "tv.twitch.android.app", "tv.twitch.android.viewer", "com.plexapp.android",
        "com.peacocktv.peacockandroid", "com.cbs.ott", "com.tubitv", "tv.pluto.android",
        "com.crunchyroll.crunchyroid", "com.dazn", "com.apple.atve.androidtv.appletv",
    )

    // Checked in order against the section title and note; the first match wins.
    private val RULES = listOf(
        Group.STREAMING to Regex("""stream"""),
        Group.VOICE to Regex("""voice|assistant|alexa"""),
        Group.CASTING to Regex("""\bcast|mirror"""),
        Group.UPDATES to Regex("""update|firmware|\bota\b"""),
        Group.ADS_TRACKING to Regex("""\bads?\b|advert|track|telemetry|analytics|feedback|recommend"""),
    )

    fun groupOf(entry: ListEntry): Group {
        if (entry.pkg in STREAMING) return Group.STREAMING
        val text = "${entry.section} ${entry.note}".lowercase()
        return RULES.firstOrNull { it.second.containsMatchIn(text) }?.first ?: Group.PRELOADED
    }

    /**
     * The list's entries that are on this TV and may be turned off: not protected, not kept by the
     * list and not a home screen. Optional entries are never picked by default.
     */
    fun candidates(list: DebloatList, enabledPackages: Set<String>, liveProtected: Set<String>): List<Candidate> =
        (list.entries + list.optional)
            .filter { it.pkg in enabledPackages }
            .filterNot { Protected.isProtected(it.pkg, liveProtected, list.keep) || Launchers.isHomeApp(it.pkg) }
            .distinctBy { it.pkg }
            .map { e ->
                val group = groupOf(e)
                Candidate(
                    pkg = e.pkg,
                    label = AppLabels.label(e.pkg, e.note),
                    note = e.note,
                    group = group,
                    selected = group.onByDefault && !e.optionalVariant,
                    optional = e.optionalVariant,
                )
            }
}
