/*
 * Enumerates the candidate groups, each pairing a display title with an on-by-default flag; only
 * ads-and-tracking and preloaded apps default on.
 */
package dev.solmedor.core.lists

/** The six groups a candidate lands in. */
enum class Group(val title: String, val onByDefault: Boolean) {
    ADS_TRACKING("Ads & tracking", true),
    PRELOADED("Preloaded apps", true),
    VOICE("Voice assistant", false),
    CASTING("Casting & screen mirroring", false),
    UPDATES("Firmware updates", false),
    STREAMING("Streaming apps", false),
}
