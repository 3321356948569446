/*
 * Simulates a TV device shell in memory for tests. Every push or run first goes through tick,
 * which counts the call, may throw TvConnectionLost once, and logs it in commands. answer then
 * matches the trimmed text against a fixed set of command forms and returns what that command
 * would print. Package, home-claimant, setting and file state lives in the public collections,
 * which those answers both read and change, so tests can seed it beforehand and inspect it
 * afterwards. home() computes the HOME result when asked, and any change to the set of enabled
 * claimants clears preferredHome.
 */
package dev.solmedor.core.testing

import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell

/**
 * Scripted stand-in for a TV's shell: answers the commands sent to it from an in-memory
 * model of packages, home claimants, settings and files.
 */
class FakeTv(
    val props: MutableMap<String, String> = defaultProps(),
    val installed: MutableSet<String> = mutableSetOf(),
    val disabled: MutableSet<String> = mutableSetOf(),
    val persistent: MutableSet<String> = mutableSetOf(),
    val homeClaimants: MutableMap<String, Int> = mutableMapOf(), // component -> priority
    var preferredHome: String? = null,
    val settings: MutableMap<String, String> = mutableMapOf(), // "secure/key" -> value
    val files: MutableMap<String, String> = mutableMapOf(), // remote path -> contents
    var wifiOwner: String = "android.uid.system",
    val liveOwners: MutableList<String> = mutableListOf(),
) : TvShell {

    /** Loses the connection at this command number or on the next command starting with [dropOnPrefix]; one-shot. */
    var dropAtCommand: Int? = null
    /**
     * Compared with the untrimmed command text, so leading spaces defeat a match.
     */
    var dropOnPrefix: String? = null
    /**
     * Counts every run and push, the dropped one included, from 1 and is never reset, so
     * dropAtCommand = 3 fails the third call overall.
     */
    private var attempts = 0

    /** `getprop` answers with nothing. */
    var getpropBroken = false
    /** `pm list packages` answers with a Package Manager error. */
    var listPackagesGarbage = false

    /** Fixed answer to every `am start`; null answers from the component's enabled state. */
    var startAnswer: String? = null

    /** The setup wraith wins HOME even over the preferred home. */
    var wraithBeatsPreference = false

    /** Result line of `pm install`; anything not starting with "Success" installs nothing. */
    var installAnswer: String = "Success"

    /**
     * Holds each command that passed the drop check, in call order; pushes appear as "push <path>"
     * and a dropped command is absent.
     */
    val commands = mutableListOf<String>()
    /**
     * Keeps the raw bytes, while files only gets a size summary, which is enough for the install
     * branch to see the path as present.
     */
    val pushed = mutableMapOf<String, ByteArray>()

    /** Packages whose disable is refused. */
    var refuseDisable: MutableSet<String> = mutableSetOf()

    /** Success is reported but the state change is not applied. */
    var disableDoesNotStick: MutableSet<String> = mutableSetOf()
    /**
     * Same as disableDoesNotStick, for pm enable.
     */
    var enableDoesNotStick: MutableSet<String> = mutableSetOf()
    /**
     * When false, the disabled-list append answers with a read-only write error and leaves
     * disabled.txt unchanged.
     */
    var mirrorWritable = true
    override suspend fun push(bytes: ByteArray, remotePath: String) {
        tick("push $remotePath")
        pushed[remotePath] = bytes
        files[remotePath] = "<apk ${bytes.size} bytes>"
    }

    /**
     * Throws TvConnectionLost before answering when tick decides to drop, so no state changes for
     * that command.
     */
    override suspend fun run(command: String): String {
        tick(command)
        return answer(command)
    }

    private fun tick(command: String) {
        attempts++
        val drop = dropAtCommand == attempts ||
            (dropOnPrefix != null && command.startsWith(dropOnPrefix!!))
        // Both triggers are cleared together, so arming both still causes only one drop.
        if (drop) {
            dropAtCommand = null
            dropOnPrefix = null
            throw TvConnectionLost("connection reset (simulated) at: $command")
        }
        commands += command
    }

    /** Package name of a component. */
    fun pkgOf(component: String): String = component.substringBefore('/')

    /**
     * A package counts as enabled only if installed and not disabled; a disabled name that is not
     * installed is ignored.
     */
    private fun enabled(pkg: String): Boolean = pkg in installed && pkg !in disabled

    /** Home claimants whose package is enabled. */
    private fun claimantsNow(): Set<String> =
        homeClaimants.keys.filter { enabled(pkgOf(it)) }.toSet()

    /** What `cmd package resolve-activity --brief -a ...HOME` resolves to. */
    fun home(): String? {
        // Only claimants whose package is enabled take part; the order follows insertion into
        // homeClaimants.
        val candidates = claimantsNow()
        if (wraithBeatsPreference) {
            candidates.firstOrNull { pkgOf(it) == "com.google.android.tungsten.setupwraith" }?.let { return it }
        }
        // The preference wins only while its claimant is still a candidate; a stale preference
        // falls through to priorities.
        preferredHome?.let { if (it in candidates) return it }
        if (candidates.isEmpty()) return null
        if (candidates.size == 1) return candidates.single()
        // getValue cannot fail here, since every candidate is a key of homeClaimants.
        val top = candidates.maxOf { homeClaimants.getValue(it) }
        // Example from googleTv with the launcher disabled: the candidates are priority 1 and
        // -1000, so top is 1 and the single tip is returned. Two tips at the same top yield the
        // resolver activity instead.
        val tips = candidates.filter { homeClaimants.getValue(it) == top }
        return if (tips.size == 1) tips.single()
        else "android/com.android.internal.app.ResolverActivity"
    }

    /** Runs [block]; if the set of home claimants changed, the preferred home is forgotten. */
    private inline fun changingHomeSet(block: () -> Unit) {
        // The set is compared before and after, so disabling a package that claims no HOME keeps
        // the preference.
        val before = claimantsNow()
        block()
        if (claimantsNow() != before) preferredHome = null
    }

    private fun answer(cmd: String): String {
        // Tokens of the trimmed command; branches that use t.last() or fixed indices rely on
        // single-word arguments.
        val t = cmd.trim().split(Regex("\\s+"))
        return when {
            // The exact getprop form must come before the "getprop " prefix form; broken mode
            // returns an empty string, without even a newline.
            cmd.trim() == "getprop" ->
                if (getpropBroken) "" else props.entries.joinToString("\n") { "[${it.key}]: [${it.value}]" } + "\n"

            // A missing property answers with a bare newline.
            cmd.trim().startsWith("getprop ") -> (props[t[1]] ?: "") + "\n"

            cmd.trim() == "pm list packages" ->
                if (listPackagesGarbage) "Error: Could not access the Package Manager.\n"
                else installed.sorted().joinToString("") { "package:$it\n" }

            // Lists only disabled names that are still installed, sorted.
            cmd.trim() == "pm list packages -d" ->
                disabled.filter { it in installed }.sorted().joinToString("") { "package:$it\n" }

            // The package is the last token. It is checked in order: unknown, then refused or
            // persistent, then disabled.
            cmd.trim().startsWith("pm disable-user --user 0 ") -> {
                val pkg = t.last()
                when {
                    pkg !in installed -> "Error: java.lang.IllegalArgumentException: Unknown package: $pkg\n"
                    pkg in refuseDisable || pkg in persistent ->
                        "Error: java.lang.SecurityException: Shell cannot change component state for $pkg to 3\n"

                    else -> {
                        // In disableDoesNotStick the success text is still returned, but disabled
                        // is untouched.
                        if (pkg !in disableDoesNotStick) changingHomeSet { disabled += pkg }
                        "Package $pkg new state: disabled-user\n"
                    }
                }
            }

            cmd.trim().startsWith("pm enable ") -> {
                val pkg = t.last()
                when {
                    pkg !in installed -> "Error: java.lang.IllegalArgumentException: Unknown package: $pkg\n"
                    else -> {
                        if (pkg !in enableDoesNotStick) changingHomeSet { disabled -= pkg }
                        "Package $pkg new state: enabled\n"
                    }
                }
            }

            // Clears the disabled mark too, so a reinstall starts enabled; the package's claimant
            // key stays but drops out of claimantsNow.
            cmd.trim().startsWith("pm uninstall ") -> {
                val pkg = t.last()
                if (pkg !in installed) "Failure [DELETE_FAILED_INTERNAL_ERROR]\n"
                else {
                    changingHomeSet { installed -= pkg; disabled -= pkg }
                    "Success\n"
                }
            }

            // Only this exact path is accepted, and it must have been pushed first or the open
            // error is returned.
            cmd.trim() == "pm install -r /data/local/tmp/solmedor-home.apk" -> when {
                "/data/local/tmp/solmedor-home.apk" !in files ->
                    "Error: Unable to open file: /data/local/tmp/solmedor-home.apk\n"

                installAnswer.startsWith("Success") -> {
                    // Adding a claimant changes the set and so clears preferredHome. On googleTv,
                    // home() then picks launcherx at priority 2 over the new priority 0 claimant.
                    changingHomeSet {
                        installed += "com.sybetec.tvhome"
                        homeClaimants["com.sybetec.tvhome/.MainActivity"] = 0
                    }
                    "Performing Streamed Install\n$installAnswer\n"
                }

                else ->
                    "Performing Streamed Install\n$installAnswer\n"
            }

            cmd.trim() == "rm -f /data/local/tmp/solmedor-home.apk" -> {
                files.remove("/data/local/tmp/solmedor-home.apk"); ""
            }

            // Prints the header line and then the component, or "No activity found" when home() is
            // null.
            cmd.trim() == "cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME" ->
                home()?.let { "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n$it\n" }
                    ?: "No activity found\n"

            // HOME resolved within one package: its claimant, if the package is enabled.
            cmd.trim().startsWith("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME ") -> {
                val pkg = t.last()
                // Returns the first claimant of that package, ignoring priorities and the
                // preference.
                val claims = homeClaimants.keys.firstOrNull { pkgOf(it) == pkg && enabled(pkg) }
                if (claims != null) "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=false\n$claims\n"
                else "No activity found\n"
            }

            // Sorted enabled claimants, each indented by two spaces; empty output when there are
            // none.
            cmd.trim() == "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.HOME" ->
                claimantsNow().sorted().joinToString("") { "  $it\n" }

            cmd.trim().startsWith("cmd package set-home-activity") -> {
                // Accepted only if the component is a current enabled claimant; otherwise
                // preferredHome keeps its old value.
                val comp = t.last()
                if (comp in claimantsNow()) {
                    preferredHome = comp; "Success: Home activity set to $comp\n"
                } else "Error: Package $comp is not a valid home activity\n"
            }

            cmd.trim().startsWith("cmd role add-role-holder") -> {
                // Takes a package, not a component, and always prints nothing, whether or not a
                // claimant was found.
                val pkg = t.last(); homeClaimants.keys.firstOrNull { pkgOf(it) == pkg && enabled(pkg) }
                    ?.let { preferredHome = it }; ""
            }

            cmd.trim().startsWith("am start -W -n ") -> {
                // A non-null startAnswer is returned for every am start, regardless of component
                // state.
                startAnswer ?: run {
                    // the component follows "-n"
                    val field = t[4]
                    // Tokens are am, start, -W, -n, component, so index 4 is the component; a
                    // disabled or missing package gets the error-type-3 text.
                    if (enabled(pkgOf(field))) {
                        "Starting: Intent { cmp=$field }\nStatus: ok\nLaunchState: COLD\n" +
                            "Activity: $field\nTotalTime: 412\nWaitTime: 420\nComplete\n"
                    } else "Starting: Intent { cmp=$field }\nError type 3\n" +
                        "Error: Activity class {$field} does not exist.\n"
                }
            }

            // Accepted without output and changes no state.
            cmd.trim() == "input keyevent KEYCODE_HOME" -> ""

            // Compound commands that begin with echo skip this branch; the rest is echoed with
            // surrounding double quotes stripped, e.g. echo "ok" gives ok.
            cmd.trim().startsWith("echo ") && !cmd.contains(";") && !cmd.contains("&&") ->
                cmd.trim().removePrefix("echo ").trim('"') + "\n"

            // Per-package dumpsys excerpt: a header line, then pkgFlags for installed packages.
            cmd.trim().startsWith("for p in ") && "pkgFlags" in cmd -> {
                // The packages are the space-separated words between "for p in " and the first
                // semicolon.
                val packages = cmd.trim().removePrefix("for p in ").substringBefore(";").trim().split(" ")
                packages.joinToString("") { pkg ->
                    "@$pkg\n" + when {
                        // A package that is not installed gets only its @ header, with no flags
                        // line.
                        pkg !in installed -> ""
                        pkg in persistent ->
                            "    pkgFlags=[ SYSTEM HAS_CODE PERSISTENT ALLOW_CLEAR_USER_DATA ]\n"

                        else -> "    pkgFlags=[ SYSTEM HAS_CODE ALLOW_CLEAR_USER_DATA ]\n"
                    }
                }
            }

            cmd.trim().startsWith("mkdir -p /data/local/tmp/solmedor && printf") -> {
                if (!mirrorWritable) "printf: write error: Read-only file system\n"
                else {
                    // Takes the words after the format string up to " >>". For example, printf
                    // '%s\n' a b >> … appends "a\nb\n" to the existing list.
                    val added = cmd.trim().substringAfter("'%s\\n' ").substringBefore(" >>")
                        .split(" ")
                    val cur = files["/data/local/tmp/solmedor/disabled.txt"] ?: ""
                    files["/data/local/tmp/solmedor/disabled.txt"] =
                        cur + added.joinToString("") { "$it\n" }
                    "ok\n"
                }
            }

            // The list is followed by END even when the file is absent, so an empty list answers
            // just "END".
            cmd.trim() == "if [ -e /data/local/tmp/solmedor/disabled.txt ]; then cat /data/local/tmp/solmedor/disabled.txt; fi; echo END" ->
                (files["/data/local/tmp/solmedor/disabled.txt"] ?: "") + "END\n"

            cmd.trim() == "rm -f /data/local/tmp/solmedor/disabled.txt; echo cleared" -> {
                files.remove("/data/local/tmp/solmedor/disabled.txt"); "cleared\n"
            }

            // MemAvailable grows with disabled.size: three disabled packages give 3 × 18000 +
            // 620000 = 674000 kB.
            cmd.trim() == "cat /proc/meminfo" ->
                "MemTotal:        2009240 kB\nMemFree:          112340 kB\nMemAvailable:     ${memAvailable()} kB\n"

            // Always reports exactly one cname line, taken from wifiOwner.
            cmd.trim() == "dumpsys wifi | grep -o 'cname=[^ ]*'" -> "cname=$wifiOwner\n"

            // One inputId line per live owner, or an empty answer when there are none.
            cmd.trim() == "dumpsys tv_input" -> liveOwners.joinToString("") { "  inputId: $it/.HdmiService/HW5\n" }

            // Settings are keyed "namespace/key" from tokens 2 and 3; a missing key answers with
            // the text null.
            cmd.trim().startsWith("settings get ") -> (settings["${t[2]}/${t[3]}"] ?: "null") + "\n"
            // Stores only token 4, so a value containing spaces keeps just its first word.
            cmd.trim().startsWith("settings put ") -> { settings["${t[2]}/${t[3]}"] = t[4]; "" }
            // Always reports one deleted row, even when the key was absent.
            cmd.trim().startsWith("settings delete ") -> { settings.remove("${t[2]}/${t[3]}"); "Deleted 1 rows\n" }
            // Lists key=value lines for one namespace, with the namespace prefix removed from each
            // key.
            cmd.trim().startsWith("settings list ") ->
                settings.filterKeys { it.startsWith("${t[2]}/") }
                    .entries.joinToString("") { "${it.key.substringAfter('/')}=${it.value}\n" }

            else -> "/system/bin/sh: ${t.first()}: not found\n"
        }
    }

    /** Available memory in kB; every disabled package frees a little. */
    private fun memAvailable(): Long = disabled.size * 18_000L + 620_000L

    /**
     * Preset devices; each call returns a new FakeTv, so tests never share state.
     */
    companion object {
        /** Packages every fake TV starts with. */
        val BASE = listOf(
            "android", "com.android.systemui", "com.android.vending", "com.google.android.gms", "com.google.android.leanback.ime",
            "com.tcl.tvinput", "com.tcl.tv", "com.tcl.tv.plus", "com.tcl.channelplus",
            "com.tcl.tv.tclchannel", "com.tcl.waterfall.overseas", "com.tcl.partnercustomizer",
            "com.tcl.messagebox", "com.tcl.ttvs", "com.tcl.guard", "com.google.android.katniss",
            "com.google.android.apps.mediashell", "com.google.android.feedback", "com.google.android.youtube.tv",
            "com.netflix.ninja", "com.google.android.youtube.tvmusic", "com.google.android.play.games",
        )

        /**
         * Builds a new map on each call, so changing one device's props leaves other devices
         * unaffected.
         */
        fun defaultProps(): MutableMap<String, String> = mutableMapOf(
            "ro.product.model" to "Smart TV Pro",
            "ro.product.device" to "G05",
            "ro.product.name" to "G05_4K_US",
            "ro.product.brand" to "TCL",
            "ro.product.manufacturer" to "TCL",
            "ro.build.version.sdk" to "30",
            "ro.build.version.release" to "11",
            "ro.serialno" to "TCLG05TEST01",
        )

        /** Google TV on a TCL G05, with launcherx as the preferred home. */
        fun googleTv(sdk: Int = 30): FakeTv = FakeTv().apply {
            // Release follows the SDK: 34 or higher gives "14", anything lower gives "11" (e.g. 33
            // gives 11).
            props["ro.build.version.sdk"] = sdk.toString()
            props["ro.build.version.release"] = if (sdk >= 34) "14" else "11"
            installed += BASE + listOf(
                "com.google.android.apps.tv.launcherx",
                "com.google.android.tungsten.setupwraith",
            )
            homeClaimants["com.google.android.apps.tv.launcherx/.MainActivity"] = 2
            homeClaimants["com.google.android.tungsten.setupwraith/.RecoveryActivity"] = 1
            // A very low priority, so this claimant resolves only when the others are disabled or
            // uninstalled.
            homeClaimants["com.android.tv.settings/.FallbackHome"] = -1000
            // Installing the settings package makes the fallback claimant count as enabled.
            installed += "com.android.tv.settings"
            preferredHome = "com.google.android.apps.tv.launcherx/.MainActivity"
            // Persistent, so disabling it answers with the SecurityException text.
            persistent += "com.android.systemui"
            // Makes dumpsys tv_input report one input owner.
            liveOwners += "com.tcl.tvinput"
            settings["secure/enabled_input_methods"] = "com.google.android.leanback.ime/.LeanbackImeService"
            settings["secure/default_input_method"] = "com.google.android.leanback.ime/.LeanbackImeService"
            settings["global/device_provisioned"] = "1"
            settings["secure/user_setup_complete"] = "1"
            settings["global/window_animation_scale"] = "1.0"
        }

        /**
         * Sets no preferred home, so home() picks the launcher by its priority 2 over the fallback
         * at -1000.
         */
        fun androidTv9(): FakeTv = FakeTv().apply {
            props["ro.build.version.sdk"] = "28"
            props["ro.build.version.release"] = "9"
            props["ro.product.model"] = "MIBOX4"
            props["ro.product.device"] = "oneday"
            props["ro.product.brand"] = "Xiaomi"
            props["ro.product.manufacturer"] = "Xiaomi"
            installed += BASE + "com.google.android.tvlauncher"
            homeClaimants["com.google.android.tvlauncher/.MainActivity"] = 2
            homeClaimants["com.android.tv.settings/.FallbackHome"] = -1000
            installed += "com.android.tv.settings"
            // Marks the device as set up, the same way googleTv does.
            settings["global/device_provisioned"] = "1"
            settings["secure/user_setup_complete"] = "1"
        }
    }
}
