/*
 * Unit tests for the device operations layer, with no device involved. They cover command and
 * settings builders that refuse arguments the shell could split or misread, and parsers of raw
 * shell output. They also cover the action-log extension functions that replay INTENT, DONE and
 * FAILED records, the file log's handling of a torn last line, and the log redactor. The
 * action-log test relies on record order, since several helpers look at which record of a target
 * comes first or last.
 */
package dev.solmedor.core

import dev.solmedor.core.ops.ActionRecord
import dev.solmedor.core.ops.Commands
import dev.solmedor.core.ops.FileActionLog
import dev.solmedor.core.ops.LogRedactor
import dev.solmedor.core.ops.Op
import dev.solmedor.core.ops.Parse
import dev.solmedor.core.ops.Phase
import dev.solmedor.core.ops.Settings
import dev.solmedor.core.ops.UnexpectedOutput
import dev.solmedor.core.ops.changedSettings
import dev.solmedor.core.ops.disabledByUs
import dev.solmedor.core.ops.launcherInstalledByUs
import dev.solmedor.core.ops.originalHome
import dev.solmedor.core.ops.pendingDisables
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OpsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun commandBuildersRejectWhatTheShellCouldMisread() {
        // A semicolon, a space, a component without a slash and the namespace private are each
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Commands.disable("com.a; reboot") }
        assertThrows(IllegalArgumentException::class.java) { Commands.flags(listOf("com.a.b", "x y")) }
        assertThrows(IllegalArgumentException::class.java) { Commands.setHome("com.a.b") }
        assertThrows(IllegalArgumentException::class.java) { Commands.settingsList("private") }
        assertEquals("cmd package set-home-activity --user 0 com.a.b/.Main", Commands.setHome("com.a.b/.Main"))
        // With no apps the extras are left off; otherwise the stamp and the comma-joined package
        // list follow the component.
        assertEquals("am start -W -n com.a/.M", Commands.startLauncher("com.a/.M", emptyList(), 5))
        assertEquals("am start -W -n com.a/.M --es stamp 5 --es apps com.b.c,com.d.e", Commands.startLauncher("com.a/.M", listOf("com.b.c", "com.d.e"), 5))
        assertTrue(Commands.QUERY_HOME.endsWith("-a android.intent.action.MAIN -c android.intent.category.HOME"))
    }

    @Test fun settingsKeepEachArgumentOneShellWord() {
        assertEquals("settings put global window_animation_scale 1.0", Settings.put("global", "window_animation_scale", "1.0"))
        assertEquals("settings delete secure a_b", Settings.delete("secure", "a_b"))
        // A space in the value would split into two shell words, so put refuses it; get refuses
        // the vendor namespace.
        assertThrows(IllegalArgumentException::class.java) { Settings.put("global", "x", "a b") }
        assertThrows(IllegalArgumentException::class.java) { Settings.get("vendor", "x") }
    }

    @Test fun parsersReadDeviceOutput() {
        // The model value keeps its inner brackets, the garbage line and the trailing CR are
        // skipped, and ro.serialno is present but empty.
        val props = Parse.props("[ro.product.model]: [TV [2]]\ngarbage\r\n[ro.serialno]: []\n[ro.product.brand]: [Acme]")
        assertEquals("TV [2]", props["ro.product.model"])
        // With the serial property empty, serial is built from brand and model joined by dashes,
        // plus a third part that comes out as null.
        assertEquals("Acme-TV [2]-null", Parse.tvInfo(props).serial)
        // The path form keeps only the text after the equals sign.
        assertEquals(setOf("com.a.b", "com.c.d"), Parse.packages("package:com.a.b\npackage:/data/app/base.apk=com.c.d\n"))
        // An Error line makes the whole read throw, rather than returning com.a.b alone.
        assertThrows(UnexpectedOutput::class.java) { Parse.packages("package:com.a.b\nError: no\n") }
        assertEquals("com.a/.Main", Parse.component("priority=0\ncom.a/.Main\n"))
        assertNull(Parse.component("No activity found"))
        // Text before the first @ line is ignored. Each @ line starts a package whose following
        // lines are trimmed, and a package with no lines maps to an empty string.
        assertEquals(mapOf("com.a.b" to "pkgFlags=[ PERSISTENT ]", "com.c.d" to ""), Parse.flags("x\n@com.a.b\n  pkgFlags=[ PERSISTENT ]\n@com.c.d\n"))
        // MemAvailable is picked, not the earlier MemTotal line.
        assertEquals(620000L, Parse.memAvailableKb("MemTotal: 1 kB\nMemAvailable:   620000 kB"))
        // Invalid lines are dropped, but the END marker is required: without it the read gives
        // null.
        assertEquals(setOf("com.a.b"), Parse.mirror("com.a.b\nnot valid\nEND\n"))
        assertNull(Parse.mirror("com.a.b\n"))
    }

    /**
     * Every record gets timestamp 0, so the helpers below are checked on list order alone.
     */
    private fun rec(op: Op, target: String, phase: Phase, before: String? = null) = ActionRecord(0, op, target, phase, before)

    @Test fun actionLogHelpersFollowTheRecords() {
        val records = listOf(
            rec(Op.DISABLE, "a.b.c", Phase.INTENT), rec(Op.DISABLE, "a.b.c", Phase.DONE),
            rec(Op.DISABLE, "a.b.c", Phase.INTENT), rec(Op.DISABLE, "a.b.c", Phase.FAILED),
            rec(Op.DISABLE, "d.e.f", Phase.INTENT), rec(Op.DISABLE, "d.e.f", Phase.FAILED),
            rec(Op.DISABLE, "g.h.i", Phase.INTENT),
            rec(Op.SET_HOME, "x/.A", Phase.FAILED, before = "old/.Bad"), rec(Op.SET_HOME, "x/.A", Phase.INTENT, before = "stock/.Home"),
            rec(Op.INSTALL, "x", Phase.DONE), rec(Op.UNINSTALL, "x", Phase.DONE), rec(Op.INSTALL, "x", Phase.DONE),
            rec(Op.SETTING, "global/k", Phase.DONE, before = null), rec(Op.SETTING, "global/k", Phase.DONE, before = "2"),
        )
        // a.b.c stays disabled because its later failed attempt does not cancel the earlier DONE.
        // d.e.f only failed. g.h.i has an INTENT with no outcome, so it counts both as disabled
        // and as pending.
        assertEquals(setOf("a.b.c", "g.h.i"), records.disabledByUs())
        assertEquals(setOf("g.h.i"), records.pendingDisables())
        // The before value comes from the INTENT record; the FAILED record listed first, with
        // old/.Bad, is ignored.
        assertEquals("stock/.Home", records.originalHome())
        // Install, uninstall, install: the last DONE decides.
        assertTrue(records.launcherInstalledByUs("x"))
        // For a setting changed twice, the first before value, null, is kept as the original
        // rather than the later 2.
        assertEquals(mapOf("global/k" to null), records.changedSettings())
        // A later ENABLE DONE takes the package back out of the disabled set.
        assertFalse((records + rec(Op.ENABLE, "a.b.c", Phase.DONE)).disabledByUs().contains("a.b.c"))
    }

    @Test fun fileActionLogClosesATornLine() {
        // The log folder does not exist yet, so the first append has to create it.
        val file = File(tmp.root, "log/actions.jsonl")
        val log = FileActionLog(file)
        log.append(rec(Op.DISABLE, "a.b.c", Phase.INTENT))
        // Leaves a partial record with no trailing newline at the end of the file.
        file.appendText("{\"ts\":1,\"op\":\"DISA")
        log.append(rec(Op.DISABLE, "a.b.c", Phase.DONE))
        // A fresh reader sees only the two whole records: the next append begins on a new line,
        // and the torn fragment is skipped when reading.
        assertEquals(listOf(Phase.INTENT, Phase.DONE), FileActionLog(file).records().map { it.phase })
    }

    @Test fun redactorHidesIdentifyingValues() {
        // The serial property value, an email, a MAC, an ssid value, all but the last IP octet and
        // the extra value passed in are replaced. The four-part version number is left as it is.
        val text = "[ro.serialno]: [ABC123]\nuser bob@example.com mac aa:bb:cc:dd:ee:ff ssid=HomeNet ip 192.168.1.23 v 1.2.3.999 TCLG05X"
        assertEquals(
            "[ro.serialno]: [hidden]\nuser <email> mac <mac> ssid=<hidden> ip x.x.x.23 v 1.2.3.999 <hidden>",
            LogRedactor.redact(text, listOf("TCLG05X", "abc")),
        )
    }
}
