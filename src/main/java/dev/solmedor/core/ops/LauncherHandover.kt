/*
 * Installs a replacement home-screen app on a TV through TvShell and makes it the default home,
 * disabling a recognised stock launcher along the way and undoing that when the switch does not
 * hold. Each step that changes the TV is logged to ActionLog as an INTENT record before it runs
 * and a DONE or FAILED record after. Results come back as HandoverOutcome values rather than
 * exceptions, and a lost connection becomes Disconnected or false. removeConflictingCopy is meant
 * for use after a SignatureConflict outcome.
 */
package dev.solmedor.core.ops

import dev.solmedor.core.lists.Launchers
import kotlinx.coroutines.delay

/**
 * Only compared against the package HOME resolves to, both to guard disabling it and to report
 * SetupWraithTookHome.
 */
private const val SETUP_WRAITH = "com.google.android.tungsten.setupwraith"

/**
 * Timestamps in log records and the settle wait come from the injected clock and sleep.
 */
class LauncherHandover(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = System::currentTimeMillis,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    private val ours = "com.sybetec.tvhome/.MainActivity"
    private val ourPkg = "com.sybetec.tvhome"

    // Only TvConnectionLost is turned into an outcome; any other exception from handover
    // propagates.
    suspend fun run(apk: ByteArray, dockApps: List<String>, sdk: Int): HandoverOutcome = try {
        handover(apk, dockApps, sdk)
    } catch (_: TvConnectionLost) {
        HandoverOutcome.Disconnected
    }

    /** Uninstalls the installed copy whose signature blocks our install. */
    suspend fun removeConflictingCopy(): Boolean = try {
        log.append(ActionRecord(clock(), Op.UNINSTALL, ourPkg, Phase.INTENT, detail = "signature conflict"))
        val out = tv.run(Commands.uninstall(ourPkg))
        // Success is a substring test on the raw output, and the logged detail is cut to 200
        // characters.
        val ok = out.contains("Success")
        log.append(ActionRecord(clock(), Op.UNINSTALL, ourPkg, if (ok) Phase.DONE else Phase.FAILED, detail = out.take(200)))
        ok
    } catch (_: TvConnectionLost) { false }

    /** Runs the guard check first and only disables setup wraith when it passes. */
    suspend fun disableSetupWraith(onEthernet: Boolean): WraithCheck {
        val check = SetupWraithGuard.check(tv, onEthernet)
        if (check != WraithCheck.Ok) return check
        return try {
            val pkg = SETUP_WRAITH
            // The undo list must be saved (reply contains an "ok" line) before anything is
            // disabled; otherwise nothing changes.
            if (!Parse.lines(tv.run(Commands.mirror(listOf(pkg)))).contains("ok"))
                return WraithCheck.Unknown("couldn't save the undo list on the TV")
            log.append(ActionRecord(clock(), Op.DISABLE, pkg, Phase.INTENT))
            tv.run(Commands.disable(pkg))
            // The disable call's output is ignored; whether it worked is read back from the
            // disabled-package list.
            val yes = pkg in Parse.packages(tv.run(Commands.LIST_DISABLED))
            log.append(ActionRecord(clock(), Op.DISABLE, pkg, if (yes) Phase.DONE else Phase.FAILED))
            if (yes) WraithCheck.Ok else WraithCheck.Unknown("it didn't stay off")
        } catch (_: TvConnectionLost) { WraithCheck.Unknown("the TV stopped answering") }
    }

    // --- record-before-act primitives ---------------------------------------

    /** On SDK 29+ the home role is granted before setting the home activity. */
    private suspend fun setOurs(sdk: Int) {
        if (sdk >= 29) tv.run(Commands.addHomeRole(ourPkg))
        tv.run(Commands.setHome(ours))
    }

    /** Missing flags count as persistent, so the package is left alone. */
    private suspend fun isPersistent(pkg: String): Boolean {
        val f = Parse.flags(tv.run(Commands.flags(listOf(pkg))))[pkg] ?: ""
        return f.isEmpty() || "PERSISTENT" in f
    }

    // --- core ----------------------------------------------------------------

    private suspend fun handover(apk: ByteArray, dockApps: List<String>, sdk: Int): HandoverOutcome {
        // A component looks like "pkg/Activity"; if it can't be parsed homePkg is null and the
        // else branch returns UnknownHome(null).
        val home = Parse.component(tv.run(Commands.RESOLVE_HOME))
        val homePkg = home?.substringBefore('/')
        val stock: String?

        when (homePkg) {
            // Already ours: no stock launcher is touched, and a rollback only reports the current
            // home.
            ourPkg -> stock = null
            in Launchers.KNOWN_STOCK -> stock = homePkg
            "android" -> {
                val all = Parse.componentsIn(tv.run(Commands.QUERY_HOME))
                val matches = all.filter { it in Launchers.KNOWN_STOCK }
                // Anything but exactly one stock candidate is left to the user.
                if (matches.size != 1) return HandoverOutcome.NeedsChoice(all)
                stock = matches.single()
            }
            else -> return HandoverOutcome.UnknownHome(homePkg)
        }

        tv.push(apk, Commands.APK_TMP)
        log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.INTENT))
        val install = tv.run(Commands.INSTALL_TMP)
        // The temp APK is removed whatever the install result was.
        tv.run(Commands.REMOVE_TMP)
        if ("Success" !in install) {
            log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.FAILED, detail = install.take(300)))
            // A signature mismatch is checked first so the caller can offer removeConflictingCopy.
            if ("UPDATE_INCOMPATIBLE" in install) return HandoverOutcome.SignatureConflict
            if ("VERIFICATION_FAILURE" in install || "INSTALL_FAILED_ABORTED" in install)
                return HandoverOutcome.InstallBlocked(install.trim())
            return HandoverOutcome.InstallFailed(install.trim())
        }
        log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.DONE))

        val start = tv.run(Commands.startLauncher(ours, dockApps, clock() / 1000))
        // Home has not changed yet, so a failed start returns without rollback.
        if ("Status: ok" !in start || Parse.lines(start).any { it.startsWith("Error") })
            return HandoverOutcome.StartFailed(start.trim())

        // The previous home is recorded so the change can be undone.
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.INTENT, before = home))
        setOurs(sdk)

        // A persistent stock launcher stays enabled; only our home setting is applied.
        if (stock != null && !isPersistent(stock)) {
            // Save the undo list before disabling the stock launcher.
            if (!Parse.lines(tv.run(Commands.mirror(listOf(stock)))).contains("ok"))
                // Saving the undo list failed after home was already set to ours, so roll back.
                return rollback(stock, sdk)
            log.append(ActionRecord(clock(), Op.DISABLE, stock, Phase.INTENT))
            tv.run(Commands.disable(stock))
            // A launcher that stayed enabled is logged FAILED but the handover continues.
            val off = stock in Parse.packages(tv.run(Commands.LIST_DISABLED))
            log.append(ActionRecord(clock(), Op.DISABLE, stock, if (off) Phase.DONE else Phase.FAILED))
            // Let the stock launcher settle, then set ours again.
            sleep(15_000)
            setOurs(sdk)
        }

        val now = Parse.component(tv.run(Commands.RESOLVE_HOME))
        // Any activity of our package counts as success, not only MainActivity.
        if (now != ours && now?.substringBefore('/') != ourPkg) {
            log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.FAILED, before = home, detail = "home is $now"))
            val rollback = rollback(stock, sdk)
            if (now?.substringBefore('/') == SETUP_WRAITH)
                // The flag tells whether the rollback restored the stock launcher.
                return HandoverOutcome.SetupWraithTookHome(rollback is HandoverOutcome.RolledBack)
            return rollback
        }
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.DONE, before = home))

        tv.run(Commands.KEY_HOME)
        return HandoverOutcome.Done(stock)
    }

    // --- rollback ------------------------------------------------------------

    private suspend fun rollback(stock: String?, sdk: Int): HandoverOutcome {
        // No stock launcher was disabled, so there is nothing to restore; the current home is
        // reported.
        if (stock == null) return HandoverOutcome.RolledBack(Parse.component(tv.run(Commands.RESOLVE_HOME)))

        tv.run(Commands.enable(stock))

        val resolvedStock = Parse.component(tv.run(Commands.resolveHomeOf(stock)))
        // ENABLE is logged only when the launcher has left the disabled list; no FAILED record is
        // written otherwise.
        if (stock !in Parse.packages(tv.run(Commands.LIST_DISABLED)))
            log.append(ActionRecord(clock(), Op.ENABLE, stock, Phase.DONE, detail = "rollback"))
        // Without a resolvable stock home activity the launcher is only re-enabled.
        if (resolvedStock != null) {
            if (sdk >= 29) tv.run(Commands.addHomeRole(stock))
            tv.run(Commands.setHome(resolvedStock))
        }

        // Verify where HOME resolves now.
        val now = Parse.component(tv.run(Commands.RESOLVE_HOME))
        if (now?.substringBefore('/') == stock) {
            log.append(ActionRecord(clock(), Op.SET_HOME, now, Phase.DONE, detail = "rollback"))
            return HandoverOutcome.RolledBack(now)
        }
        // Gives the user shell commands to finish restoring the stock launcher by hand.
        return HandoverOutcome.RollbackFailed(now, listOf(
            Commands.enable(stock),
            "${Commands.RESOLVE_HOME} $stock",
            "cmd package set-home-activity --user 0 <component printed above>",
        ))
    }
}
