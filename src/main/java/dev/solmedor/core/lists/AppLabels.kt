package dev.solmedor.core.lists

/**
 * Presents a package to a human: the app name shown as the primary text and
 * the small letter mark.
 *
 * Pure: no Android dependencies, no I/O.
 */
object AppLabels {

    private data class Known(
        /** Name a person actually knows the app by. Never null. */
        val label: String,
        /** Logosheet filename key (e.g. "netflix"), or null for the letter fallback. */
        val icon: String?,
    )

    // Exact package matches with a known name and optional icon.
    private val EXACT: Map<String, Known> = mapOf(
        // --- Streaming apps ---
        "com.netflix.ninja" to Known("Netflix", "netflix"),
        "com.google.android.youtube.tv" to Known("YouTube", "youtube"),
        "com.google.android.youtube.tvmusic" to Known("YouTube Music", "youtubemusic"),
        "com.google.android.youtube.tvkids" to Known("YouTube Kids", "youtubekids"),
        "com.amazon.amazonvideo.livingroom" to Known("Prime Video", "primevideo"),
        "com.disney.disneyplus" to Known("Disney+", null),
        "com.hulu.livingroomplus" to Known("Hulu", "hulu"),
        "com.wbd.stream" to Known("Max", "hbomax"),
        "in.startv.hotstar" to Known("JioHotstar", "hotstar"),
        "com.spotify.tv.android" to Known("Spotify", "spotify"),
        "tv.twitch.android.app" to Known("Twitch", "twitch"),
        "tv.twitch.android.viewer" to Known("Twitch", "twitch"),
        "com.plexapp.android" to Known("Plex", "plex"),
        "com.peacocktv.peacockandroid" to Known("Peacock", null),
        "com.cbs.ott" to Known("Paramount+", "paramountplus"),
        "com.tubitv" to Known("Tubi", null),
        "tv.pluto.android" to Known("Pluto TV", null),
        "com.crunchyroll.crunchyroid" to Known("Crunchyroll", "crunchyroll"),
        "com.dazn" to Known("DAZN", "dazn"),
        "com.apple.atve.androidtv.appletv" to Known("Apple TV", "appletv"),
        "com.google.android.videos" to Known("Google TV store", "googletv"),
        "com.google.android.play.games" to Known("Play Games", "googleplay"),

        // --- Platform / assistant ---
        "com.google.android.katniss" to Known("Google Assistant", "googleassistant"),
        "com.google.android.apps.mediashell" to Known("Chromecast built-in", "googlecast"),
        "com.google.android.feedback" to Known("Google Feedback", "google"),
        "com.google.android.marvin.talkback" to Known("TalkBack", "google"),
        "com.google.android.apps.tv.dreamx" to Known("Ambient mode", "google"),
        "com.google.android.tvrecommendations" to Known("Google recommendations", "google"),
        "com.google.android.backdrop" to Known("Backdrop screensaver", "google"),
        "com.amazon.alexa.tv" to Known("Alexa", "amazonalexa"),
        "com.facebook.katana" to Known("Facebook", "facebook"),
        "com.facebook.appmanager" to Known("Facebook App Manager", "facebook"),
        "com.facebook.system" to Known("Facebook services", "facebook"),
        "com.samba.tv" to Known("Samba TV", null),

        // --- Home screen ---
        "com.google.android.apps.tv.launcherx" to Known("Google TV home screen", "googletv"),
        "com.google.android.tvlauncher" to Known("Android TV home screen", "android"),
        "com.google.android.leanbacklauncher" to Known("Android TV home screen", "android"),
        "com.google.android.tungsten.setupwraith" to Known("Google TV setup", "google"),
    )

    // Vendor prefixes mapped to a vendor icon only. No names here:
    // the name is derived from the full package or from the list's own comment.
    private val PREFIX_ICON: List<Pair<String, String>> = listOf(
        "com.google." to "google",
        "com.android." to "android",
        "com.tcl." to "tcl",
        "com.sony." to "sony",
        "com.xiaomi." to "xiaomi",
        "com.mitv." to "xiaomi",
        "com.miui." to "xiaomi",
        "com.amazon." to "amazon",
        "com.nvidia." to "nvidia",
        "com.philips." to "philips",
        "org.droidtv." to "philips",
        "com.hisense." to "hisense",
        "com.mediatek." to "mediatek",
        "com.realtek." to "realtek",
        "com.oneplus." to "oneplus",
        "com.netflix." to "netflix",
        "com.spotify." to "spotify",
        "com.samsung." to "samsung",
        "com.huawei." to "huawei",
    )

    /** Every icon slug this object can return. */
    val ALL_SLUGS: Set<String> = (EXACT.values.mapNotNull { it.icon } +
        PREFIX_ICON.map { it.second }).toSet()

    // Package words that are never a name; skipped when deriving a label in [label].
    private val GENERIC = setOf(
        "com", "org", "net", "tv", "android", "app", "google", "apps", "service", "services",
    )

    /**
     * Logosheet slug for the mark, or null when no SVG exists and the
     * consumer must render a coloured field with [initials] instead.
     */
    fun iconSlug(pkg: String): String? {
        // An exact entry with a null icon falls through to the vendor prefixes. A null is returned
        // only when no prefix matches either.
        EXACT[pkg]?.icon?.let { return it }
        // The first match in list order wins. Each prefix ends in a dot, so "com.googlex" does not
        // match "com.google.".
        return PREFIX_ICON.firstOrNull { pkg.startsWith(it.first) }?.second
    }

    /**
     * Human name for a package. Prefers, in order: the known table, a short
     * clean [note], then the package's own vendor/product words. Falls back to
     * the raw package only when those words come out blank.
     */
    fun label(pkg: String, note: String = ""): String {
        // The known table outranks the note, so a list comment never renames a table entry.
        EXACT[pkg]?.let { return it.label }

        // Take the note's lead phrase, before any separator.
        val fromNote = note.split(Regex("[,;(]| - | -- ")).first().trim()
        // A lead phrase of 3 to 40 characters counts as a name; "Smart TV ads, see docs" gives
        // "Smart TV ads". A note mentioning re-enabling is an instruction, not a name. An empty
        // note gives length 0 and is skipped.
        if (fromNote.length in 3..40 &&
            !fromNote.contains("re-enable", ignoreCase = true)) {
            // Only the first character is raised; the rest of the note keeps its case.
            return fromNote.replaceFirstChar { it.uppercase() }
        }

        // Vendor-specific leaves carry the name: com.tpv.android.apps -> Tpv.
        val words = pkg.split('.')
            .filterNot { it in GENERIC }
            .takeLast(2)
            .joinToString(" ") { it.replace('_', ' ') }
            .replaceFirstChar { it.uppercase() }
        // Blank when every word is generic, e.g. "com.google.android". The last two other words
        // are kept: "com.sony.dtv.smart_remote" gives "Dtv smart remote".
        return words.ifBlank { pkg }
    }

    /** One or two letters for the fallback mark: "Netflix" -> "N", "Tpv Apps" -> "TA". */
    fun initials(label: String): String {
        // Splits on runs that are not a letter, digit or '+', so "Disney+" stays one part.
        val parts = label.split(Regex("[^\\p{L}\\p{N}+]+")).filter { it.isNotEmpty() }
        // Takes the first character of at most two parts; later words are ignored.
        val out = parts.take(2).joinToString("") { it.first().uppercase() }
        // A label with no letters or digits, or an empty one, gets "?".
        return out.ifEmpty { "?" }
    }
}
