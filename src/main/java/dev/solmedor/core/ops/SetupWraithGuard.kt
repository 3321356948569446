package dev.solmedor.core.ops

/**
 * Checks the state of the SetupWraith package on the TV: whether it holds the
 * Wi-Fi connection, whether setup is complete, and whether it is persistent.
 */
object SetupWraithGuard {
    suspend fun check(tv: TvShell, onEthernet: Boolean): WraithCheck { return try {
        // grep prints nothing when no cname is present, so the ownership test below fails and
        // checking continues.
        val cname = tv.run(Commands.WIFI_OWNERS)
        val flags = Parse.flags(tv.run(Commands.flags(listOf("com.google.android.tungsten.setupwraith"))))["com.google.android.tungsten.setupwraith"].orEmpty()

        // Off Ethernet, a Wi-Fi connection attributed to setupwraith means it owns the Wi-Fi.
        if (!onEthernet && cname.contains("setupwraith")) return WraithCheck.OwnsWifi

        // Output is trimmed before comparison; anything other than exactly "1", including empty
        // output, counts as incomplete setup.
        val provisioned = tv.run(Commands.PROVISIONED).trim()
        if (provisioned != "1") return WraithCheck.SetupIncomplete
        val setupDone = tv.run(Commands.SETUP_COMPLETE).trim()
        if (setupDone != "1") return WraithCheck.SetupIncomplete
        if (flags.isEmpty()) return WraithCheck.Unknown("couldn't read its flags")             // couldn't parse — unknown, not absent
        if (flags.contains("PERSISTENT")) return WraithCheck.Persistent
        WraithCheck.Ok
    } catch (_: TvConnectionLost) {
        // a check that consults the TV must not crash because the TV went silent
        WraithCheck.Unknown("the TV stopped answering")
    } }
}
