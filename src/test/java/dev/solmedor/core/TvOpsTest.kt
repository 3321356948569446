/*
 * Scenario tests of debloating, launcher handover, restore, the setup-app guard and device
 * snapshots, run against an in-memory FakeTv and MemoryActionLog. Each test sets fake flags
 * (refusals, changes that do not stick, dropped connections, install and start answers) and then
 * checks the outcome, streamed results, the fake's end state and log records. The restore tests
 * first run debloat and handover, so Restorer works only from what those left in the log and on
 * the TV. JUnit makes a fresh instance per test, so the fake, the log and the save counter start
 * clean each time.
 */
package dev.solmedor.core

import dev.solmedor.core.ops.ActionRecord
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.MemoryActionLog
import dev.solmedor.core.ops.Op
import dev.solmedor.core.ops.Phase
import dev.solmedor.core.ops.PkgResult
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.SetupWraithGuard
import dev.solmedor.core.ops.Settings
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.WraithCheck
import dev.solmedor.core.testing.FakeTv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TvOpsTest {
    private val tv = FakeTv.googleTv()
    private val log = MemoryActionLog()
    /**
     * Counts calls of the save callback passed to Debloater: one per finished run, none when a run
     * stops or drops.
     */
    private var saves = 0
    /**
     * Packages the TV is using now, passed to debloat as live-protected.
     */
    private val live = setOf("com.tcl.tvinput")

    /**
     * Collects each result as it is reported, so tests can compare the streamed list with the one
     * in the outcome.
     */
    private fun debloat(vararg pkgs: String, keep: Set<String> = emptySet()): Pair<DebloatOutcome, List<PkgResult>> = runBlocking {
        val seen = mutableListOf<PkgResult>()
        Debloater(tv, log, { saves++ }).run(pkgs.toList(), live, keep) { seen += it } to seen
    }

    @Test fun debloatTurnsOffRecordsAndReportsEachPackage() {
        // Preset state: one package already off, one whose disable is refused, and one whose
        // disable reports success but reverts.
        tv.disabled += "com.tcl.ttvs"
        tv.refuseDisable += "com.tcl.guard"
        tv.disableDoesNotStick += "com.tcl.channelplus"
        val (outcome, seen) = debloat("com.tcl.messagebox", "com.tcl.ttvs", "com.missing.app", "com.tcl.tvinput",
            "com.google.android.katniss", "com.tcl.guard", "com.tcl.channelplus", keep = setOf("com.google.android.katniss"))
        // The streamed results and the outcome's list match, in input order.
        assertEquals(seen, outcome.results)
        assertEquals(
            listOf(PkgResult.Disabled("com.tcl.messagebox"), PkgResult.AlreadyOff("com.tcl.ttvs"), PkgResult.NotInstalled("com.missing.app"),
                PkgResult.Skipped("com.tcl.tvinput", "in use by your TV right now"),
                PkgResult.Skipped("com.google.android.katniss", "the list for this TV says to keep it")),
            seen.take(5),
        )
        // A refused disable reports the shell's error text as the reason.
        assertTrue(seen[5] is PkgResult.Failed && (seen[5] as PkgResult.Failed).reason.startsWith("Error: java.lang.SecurityException"))
        assertEquals(PkgResult.Failed("com.tcl.channelplus", "it didn't stay off"), seen[6])
        // Only messagebox counts as disabled; already-off, missing, skipped and failed packages do
        // not.
        assertTrue(outcome is DebloatOutcome.Finished && outcome.disabledCount == 1)
        assertTrue("com.tcl.messagebox" in tv.disabled)
        // The undo file lists each package a disable was tried on, failed ones included, and none
        // of the already-off, missing or skipped ones. So a package goes in before its outcome is
        // known.
        assertEquals("com.tcl.messagebox\ncom.tcl.guard\ncom.tcl.channelplus\n", tv.files["/data/local/tmp/solmedor/disabled.txt"])
        // Each disable is logged as INTENT first and DONE once it sticks.
        assertEquals(listOf(Phase.INTENT, Phase.DONE), log.records().filter { it.target == "com.tcl.messagebox" }.map { it.phase })
        assertEquals(1, saves)
    }

    @Test fun debloatStopsWithoutAnUndoListOrOnAnOddAnswerAndEndsOnADrop() {
        // With the undo file unwritable, nothing is disabled and nothing is logged: the run stops
        // before the first change.
        tv.mirrorWritable = false
        val (stopped, _) = debloat("com.tcl.messagebox")
        assertTrue(stopped is DebloatOutcome.Stopped)
        assertFalse("com.tcl.messagebox" in tv.disabled)
        assertTrue(log.records().isEmpty())

        tv.mirrorWritable = true
        // Unparseable package output also stops the run.
        tv.listPackagesGarbage = true
        assertTrue(debloat("com.tcl.messagebox").first is DebloatOutcome.Stopped)

        tv.listPackagesGarbage = false
        // The connection drops on the second package's disable command, so Disconnected carries
        // only the result reached before it.
        tv.dropOnPrefix = "pm disable-user --user 0 com.tcl.guard"
        val (dropped, _) = debloat("com.tcl.messagebox", "com.tcl.guard")
        assertEquals(DebloatOutcome.Disconnected(listOf(PkgResult.Disabled("com.tcl.messagebox"))), dropped)
        // None of the three runs reached the end, so save was never called.
        assertEquals(0, saves)
    }

    /**
     * The sleep hook runs in place of the handover's waits, letting a test change the fake
     * mid-handover; the default skips waiting.
     */
    private fun handover(sleep: suspend (Long) -> Unit = {}) = runBlocking {
        LauncherHandover(tv, log, sleep = sleep).run(byteArrayOf(1, 2), listOf("com.netflix.ninja"), 30)
    }

    @Test fun restoreUndoesADebloatSettingsAndTheHomeScreen() = runBlocking {
        debloat("com.tcl.messagebox", "com.google.android.katniss")
        // The handover installs the tvhome launcher as Home and turns the stock launcherx off,
        // which is why restore later enables launcherx.
        assertEquals(HandoverOutcome.Done("com.google.android.apps.tv.launcherx"), handover())
        assertEquals("com.sybetec.tvhome/.MainActivity", tv.home())
        // Records a setting change with its before value, then changes the TV's value, so restore
        // has something to put back.
        log.append(ActionRecord(1, Op.SETTING, "global/window_animation_scale", Phase.DONE, before = "1.0"))
        tv.run(Settings.put("global", "window_animation_scale", "0.5"))

        val enabled = mutableListOf<String>()
        val outcome = Restorer(tv, log).run { enabled += it }
        // Done holds the same packages the callback saw, and homeRestored is true.
        assertEquals(RestoreOutcome.Done(enabled, homeRestored = true), outcome)
        assertEquals(setOf("com.tcl.messagebox", "com.google.android.katniss", "com.google.android.apps.tv.launcherx"), enabled.toSet())
        assertTrue(tv.disabled.isEmpty())
        assertEquals("1.0", tv.settings["global/window_animation_scale"])
        assertEquals("com.google.android.apps.tv.launcherx/.MainActivity", tv.home())
        // The installed launcher is uninstalled and the undo file is deleted.
        assertFalse("com.sybetec.tvhome" in tv.installed)
        assertFalse("/data/local/tmp/solmedor/disabled.txt" in tv.files)
    }

    @Test fun restoreKeepsHomeWhileAnAppStaysOff() = runBlocking {
        debloat("com.tcl.messagebox")
        // Enabling reports success, but the package stays off.
        tv.enableDoesNotStick += "com.tcl.messagebox"
        // Partial: nothing in the first list, and the package that stayed off in the second.
        assertEquals(RestoreOutcome.Partial(emptyList(), listOf("com.tcl.messagebox")), Restorer(tv, log).run())
    }

    @Test fun handoverOutcomes() {
        // Install and start answers stay set on the shared fake, so each case changes only what
        // differs and resets startAnswer before the next.
        tv.installAnswer = "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures do not match]"
        assertEquals(HandoverOutcome.SignatureConflict, handover())
        tv.installAnswer = "Failure [INSTALL_FAILED_VERIFICATION_FAILURE]"
        assertTrue(handover() is HandoverOutcome.InstallBlocked)
        tv.installAnswer = "Success"
        tv.startAnswer = "Error: Activity not started"
        assertTrue(handover() is HandoverOutcome.StartFailed)
        tv.startAnswer = null
        // The setup app grabs Home once the stock launcher is off, and keeps it through the rollback.
        assertEquals(HandoverOutcome.SetupWraithTookHome(rolledBack = false), handover { tv.wraithBeatsPreference = true })

        // With no preferred Home and a vendor activity claiming Home at priority 5, the handover
        // stops with UnknownHome naming that package.
        val other = FakeTv.googleTv().apply { preferredHome = null; homeClaimants["com.vendor.home/.Home"] = 5; installed += "com.vendor.home" }
        assertEquals(HandoverOutcome.UnknownHome("com.vendor.home"), runBlocking { LauncherHandover(other, log).run(byteArrayOf(), emptyList(), 30) })
        // On the androidTv9 fake, adding launcherx as a Home claimant at priority 2 leads to
        // NeedsChoice.
        val tie = FakeTv.androidTv9().apply { homeClaimants["com.google.android.apps.tv.launcherx/.MainActivity"] = 2; installed += "com.google.android.apps.tv.launcherx" }
        assertTrue(runBlocking { LauncherHandover(tie, log).run(byteArrayOf(), emptyList(), 28) } is HandoverOutcome.NeedsChoice)
    }

    @Test fun setupAppGuard() = runBlocking {
        // The Wi-Fi owner stays set for the later checks, which pass onEthernet true and get other
        // verdicts.
        tv.wifiOwner = "com.google.android.tungsten.setupwraith"
        assertEquals(WraithCheck.OwnsWifi, SetupWraithGuard.check(tv, onEthernet = false))
        tv.settings["secure/user_setup_complete"] = "0"
        assertEquals(WraithCheck.SetupIncomplete, SetupWraithGuard.check(tv, onEthernet = true))
        tv.settings["secure/user_setup_complete"] = "1"
        tv.persistent += "com.google.android.tungsten.setupwraith"
        assertEquals(WraithCheck.Persistent, SetupWraithGuard.check(tv, onEthernet = true))
        tv.persistent.clear()
        // Once nothing blocks it, disableSetupWraith returns Ok and the setup package ends up
        // disabled.
        assertEquals(WraithCheck.Ok, LauncherHandover(tv, log).disableSetupWraith(onEthernet = true))
        assertTrue("com.google.android.tungsten.setupwraith" in tv.disabled)
        // The check still runs dumpsys wifi with onEthernet true, so a drop there gives Unknown.
        tv.dropOnPrefix = "dumpsys wifi"
        assertTrue(SetupWraithGuard.check(tv, true) is WraithCheck.Unknown)
    }

    @Test fun snapshotAndBackupReadTheTv() = runBlocking {
        val snap = TvReader.snapshot(tv)
        assertEquals("G05_4K_US", snap.info.product)
        assertEquals(setOf("com.tcl.tvinput", "com.google.android.leanback.ime"), snap.liveProtected)
        // Backup lists the snapshot's installed packages sorted, and holds each namespace's
        // settings as key=value text.
        val backup = TvReader.backup(tv, snap, 42)
        assertEquals("TCL Smart TV Pro", backup.model)
        assertEquals(snap.installed.sorted(), backup.packages)
        assertTrue(backup.settings.getValue("global").contains("device_provisioned=1"))
        // A broken getprop makes snapshot throw rather than return partial info.
        tv.getpropBroken = true
        assertTrue(runCatching { TvReader.snapshot(tv) }.isFailure)
    }
}
