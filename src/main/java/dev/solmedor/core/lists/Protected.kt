package dev.solmedor.core.lists

/**
 * Packages we refuse to act on, ever — the safety floor, kept in code.
 *
 * This basically draws the line between "an app" and "the machine the apps run on": Wi-Fi/Bluetooth
 * setup, TV tuner and HDMI inputs, remote and keyboard, package installation and the Google account.
 */
object Protected {

    /** Names that must survive on any TV. */
    val EXACT = setOf(
        "android", "com.android.vending", "com.google.android.gms", "com.google.android.gsf",
        "com.google.android.gsf.login", "com.android.systemui", "com.android.settings",
        "com.android.tv.settings", "com.android.providers.settings", "com.android.providers.tv",
        "com.android.providers.media", "com.android.providers.downloads", "com.android.externalstorage",
        "com.android.packageinstaller", "com.google.android.packageinstaller",
        "com.android.permissioncontroller", "com.google.android.permissioncontroller",
        "com.android.shell", "com.android.bluetooth", "com.android.bluetoothmidiservice",
        "com.android.inputdevices", "com.android.webview", "com.google.android.webview",
        "com.android.location.fused", "com.google.android.ext.services", "com.android.networkstack",
        "com.google.android.networkstack", "com.android.wifi.resources", "com.android.provision",
        "com.android.keychain", "com.android.certinstaller",
        "com.sybetec.tvhome",
    )

    /** Fragments that mark a package as machinery rather than an app — a "contains" on the lowercased
     *  name, not an exact match. */
    private val PATTERNS = listOf(
        "tvinput", "tv.input", "tvcenter", "hdmi", "tuner", "tvsystem", "tv.framework",
        "tvserver", "inputmethod", ".ime", "leanback.ime", "keyboard", "bluetooth",
        "bt_rcu", "btrcu", "rcuservice", "autopair", "remotepair", "networkstack",
        "permissioncontroller", "packageinstaller",
    )

    /**
     * Why this package must not be touched, or null if it may be.
     *
     * @param live packages in use by the TV right now.
     * @param listKeep packages the merged list says to keep on this TV.
     */
    fun reason(pkg: String, live: Set<String> = emptySet(), listKeep: Set<String> = emptySet()): String? {
        // EXACT, live and listKeep compare the name as given; only PATTERNS matches against the
        // lowercased form.
        val lower = pkg.lowercase()
        // Checks run in this order and the first match gives the message, so a package both in
        // EXACT and live reads "needed by Android".
        if (pkg in EXACT) return "needed by Android"
        if (pkg in live) return "in use by your TV right now"
        if (pkg in listKeep) return "the list for this TV says to keep it"
        // Substring match: "com.vendor.HdmiCec" lowercases to "com.vendor.hdmicec", which contains
        // "hdmi", so it is protected without being listed.
        if (PATTERNS.any { it in lower }) return "needed for TV inputs, remote or keyboard"
        // With empty live and listKeep, only EXACT and PATTERNS can protect a package.
        return null
    }

    /** Convenience over [reason] for call sites that only branch on whether to proceed. */
    fun isProtected(pkg: String, live: Set<String> = emptySet(), listKeep: Set<String> = emptySet()): Boolean =
        reason(pkg, live, listKeep) != null
}
