/*
 * Checks the app's on-disk Store and Trace in a TemporaryFolder: backups and known TVs come back
 * newest first, and the trace rotates its files and exports with hosts and serials masked.
 */
package dev.solmedor.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.core.ops.Backup
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppPartsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun storeKeepsBackupsAndKnownTvsNewestFirst() {
        val store = Store(tmp.root)
        // The copy with takenAt 4 is saved first and this one, with 5, second, so latestBackup
        // must return this one.
        val backup = Backup(5, "SER/1", "TV", 30, mapOf("a" to "b"), listOf("com.a.b"), emptyList(), null, mapOf("global" to "x=1"))
        store.saveBackup(backup.copy(takenAt = 4))
        store.saveBackup(backup)
        assertEquals(backup, store.latestBackup("SER/1"))
        store.remember(KnownTv("A", "Old", "m", "10.0.0.2", 1))
        store.remember(KnownTv("B", "New", "m", "10.0.0.3", 2))
        // The TV remembered with 2 as its last field comes before the one with 1.
        assertEquals(listOf("New", "Old"), store.knownTvs().map { it.title })
    }

    @Test fun traceRotatesAndExportsRedacted() {
        // With 100-byte files and two older ones kept, 12 lines overflow several times:
        // trace.2.log exists but trace.3.log never does.
        val trace = Trace(tmp.root, maxBytes = 100, keep = 2)
        repeat(12) { trace.line("step $it at 192.168.1.5 serial SER123") }
        assertFalse(File(tmp.root, "trace.3.log").exists())
        assertTrue(File(tmp.root, "trace.2.log").exists())
        // The export is the header, then each extra section under a ===== heading, then the trace;
        // SER123 is named to be hidden.
        val out = trace.export("head", mapOf("actions" to "a"), listOf("SER123"))
        assertTrue(out.startsWith("head\n===== actions\na\n===== trace\n"))
        // The IP keeps only its last octet and the named serial becomes <hidden>.
        assertTrue(out.contains("step 11 at x.x.x.5 serial <hidden>"))
        // The earliest lines rotated out past the kept files, so step 0 is gone from the export.
        assertFalse(out.contains("step 0 "))
    }
}
