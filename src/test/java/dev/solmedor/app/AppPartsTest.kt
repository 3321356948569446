package dev.solmedor.app

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.solmedor.adb.PortProber
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.AdbBackend
import dev.solmedor.app.net.Discovery
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.ops.Backup
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.testing.FakeTv
import dev.solmedor.standin.StandInTv
import java.io.File
import kotlinx.coroutines.runBlocking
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

    private fun backend(prober: PortProber = PortProber.SOCKETS) =
        AdbBackend(Discovery(ApplicationProvider.getApplicationContext(), {}), File(tmp.root, "keys/adbkey.pem"), {}, prober)

    @Test fun adbBackendMapsConnectResults() = runBlocking {
        val tv = FoundTv("127.0.0.1")
        assertEquals(Attempt.PORT_CLOSED, backend { _, _, _ -> PortProber.Result.CLOSED }.connect(tv) {}.attempt)
        assertEquals(Attempt.UNREACHABLE, backend { _, _, _ -> PortProber.Result.NO_ANSWER }.connect(tv) {}.attempt)
        StandInTv(FakeTv.googleTv()).use { standIn ->
            val link = backend().connect(tv) {}
            assertEquals(Attempt.CONNECTED, link.attempt)
            assertEquals("TCL", TvReader.snapshot(link.shell!!).info.brand)
            standIn.allowAfterMs = 1_500
            standIn.deny = true
            assertEquals(Attempt.DENIED, backend().connect(tv) {}.attempt)
        }
        assertEquals(Attempt.FAILED, backend().pair(tv.copy(pairPort = 1, tlsPort = 2), "123456").attempt)
    }

    @Test fun shippedListsParseAndTheStandInTvHasAnExactList() {
        val dir = File("src/main/assets/lists")
        val catalog = dev.solmedor.core.lists.ListCatalog(dir.listFiles()!!.associate { it.nameWithoutExtension to it.readText() })
        assertEquals(dir.listFiles()!!.size, catalog.lists.size)
        val info = runBlocking { TvReader.snapshot(FakeTv.googleTv()).info }
        assertTrue(ModelMatcher.match(info, catalog.lists).first().exact)
        val other = runBlocking { TvReader.snapshot(FakeTv.androidTv9()).info }
        assertTrue(ModelMatcher.match(other, catalog.lists).isEmpty())
    }

    @Test fun storeKeepsBackupsAndKnownTvsNewestFirst() {
        val store = Store(tmp.root)
        val backup = Backup(5, "SER/1", "TV", 30, mapOf("a" to "b"), listOf("com.a.b"), emptyList(), null, mapOf("global" to "x=1"))
        store.saveBackup(backup.copy(takenAt = 4))
        store.saveBackup(backup)
        assertEquals(backup, store.latestBackup("SER/1"))
        store.remember(KnownTv("A", "Old", "m", "10.0.0.2", 1))
        store.remember(KnownTv("B", "New", "m", "10.0.0.3", 2))
        assertEquals(listOf("New", "Old"), store.knownTvs().map { it.title })
    }

    @Test fun traceRotatesAndExportsRedacted() {
        val trace = Trace(tmp.root, maxBytes = 100, keep = 2)
        repeat(12) { trace.line("step $it at 192.168.1.5 serial SER123") }
        assertFalse(File(tmp.root, "trace.3.log").exists())
        assertTrue(File(tmp.root, "trace.2.log").exists())
        val out = trace.export("head", mapOf("actions" to "a"), listOf("SER123"))
        assertTrue(out.startsWith("head\n===== actions\na\n===== trace\n"))
        assertTrue(out.contains("step 11 at x.x.x.5 serial <hidden>"))
        assertFalse(out.contains("step 0 "))
    }
}
