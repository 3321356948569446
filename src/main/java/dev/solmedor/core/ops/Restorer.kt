/*
 * Undoes the app's logged changes on a TV through shell commands. Packages from the action log and
 * the device mirror that are currently disabled get enable commands. A second disabled listing
 * then decides which were restored and which failed. Settings and home are restored only when no
 * package failed, and the mirror is cleared last. A lost connection returns the packages restored
 * so far.
 */
package dev.solmedor.core.ops

/** Re-enables everything the app disabled, reverts every setting it changed and restores the original home. */
class Restorer(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    /** @param onEnabled called with each package re-enabled. */
    suspend fun run(onEnabled: (String) -> Unit = {}): RestoreOutcome {
        val restored = mutableListOf<String>()
        val failed = mutableListOf<String>()
        try {
            val records = log.records()
            // A missing or unparsable mirror counts as empty, so only log records drive the list.
            val mirror = Parse.mirror(
                tv.run(Commands.READ_MIRROR),
            ) ?: emptySet()
            val toEnable = (records.disabledByUs() + mirror).toList()
            val disabledBefore = Parse.packages(tv.run(Commands.LIST_DISABLED))

            for (pkg in toEnable) {
                // Packages already enabled are logged DONE without a command and never reach
                // restored.
                if (pkg !in disabledBefore) {
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.DONE, detail = "was not off"))
                    continue
                }
                log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.INTENT))
                tv.run(Commands.enable(pkg))
            }

            // Success comes from a fresh listing rather than command output: with a not off and c
            // still listed afterwards, a, b, c gives restored [b], failed [c].
            val disabledAfter = Parse.packages(tv.run(Commands.LIST_DISABLED))
            for (pkg in toEnable.filter { it in disabledBefore }) {
                if (pkg in disabledAfter) {
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.FAILED, detail = "still off"))
                    failed += pkg
                } else {
                    log.append(ActionRecord(clock(), Op.ENABLE, pkg, Phase.DONE))
                    restored += pkg
                    onEnabled(pkg)
                }
            }
            // One failure stops here, leaving settings, home and the mirror untouched.
            if (failed.isNotEmpty()) return RestoreOutcome.Partial(restored, failed)

            for ((key, value) in records.changedSettings()) {
                // Splits at the first slash; a key without one throws when name is read.
                val (ns, name) = key.split('/', limit = 2)
                // A null value or the text "null" deletes the setting instead of writing it.
                val cmd = if (value == null || value == "null") Settings.delete(ns, name)
                else Settings.put(ns, name, value)
                tv.run(cmd)
                log.append(ActionRecord(clock(), Op.SETTING, key, Phase.DONE, detail = "restored"))
            }

            val homeRestored = restoreHome(records)
            tv.run(Commands.CLEAR_MIRROR)
            return RestoreOutcome.Done(restored, homeRestored)
        } catch (_: TvConnectionLost) {
            return RestoreOutcome.Disconnected(restored)
        }
    }

    private suspend fun restoreHome(records: List<ActionRecord>): Boolean {
        val target = records.originalHome() ?: return false
        val targetPkg = target.substringBefore('/')
        val componentCmd = Commands.resolveHomeOf(targetPkg)
        // Falls back to the recorded component when the package's home activity cannot be
        // resolved.
        val resolved = Parse.component(tv.run(componentCmd)) ?: target

        // An unreadable SDK level parses as 0, which skips the role step.
        if (sdk() >= 29) tv.run(Commands.addHomeRole(targetPkg))
        tv.run(Commands.setHome(resolved))
        log.append(ActionRecord(clock(), Op.SET_HOME, resolved, Phase.DONE, detail = "restored"))

        val active = Parse.component(
            tv.run(Commands.RESOLVE_HOME),
        )
        // Only the package part is compared, so any activity of the target package counts as
        // success.
        val ok = active?.substringBefore('/') == targetPkg
        if (!ok) return false

        // Only remove the launcher we installed.
        if (records.launcherInstalledByUs("com.sybetec.tvhome")) {
            log.append(ActionRecord(clock(), Op.UNINSTALL, "com.sybetec.tvhome", Phase.INTENT))
            // Uninstall counts as done only if the output contains "Success"; detail keeps 200
            // characters.
            val out = tv.run(Commands.uninstall("com.sybetec.tvhome"))
            log.append(
                ActionRecord(
                    clock(), Op.UNINSTALL, "com.sybetec.tvhome",
                    if (out.contains("Success")) Phase.DONE else Phase.FAILED,
                    detail = out.take(200),
                ),
            )
        }
        tv.run(Commands.KEY_HOME)
        return true
    }

    private suspend fun sdk(): Int =
        tv.run("getprop ro.build.version.sdk").trim().toIntOrNull() ?: 0
}
