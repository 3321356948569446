/*
 * Wraps a Kadb connection as a TvShell whose shell commands and file pushes run on the IO
 * dispatcher and report to the trace callback. Failures surface as TvConnectionLost, so callers
 * handle one error type whatever went wrong underneath.
 */
package dev.solmedor.adb

import com.flyfishxu.kadb.Kadb
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.Buffer
import java.io.IOException

/** Kadb-backed [TvShell]. */
class KadbTvShell(
    private val kadb: Kadb,
    /** Receives one trace line per command or push. */
    private val trace: (String) -> Unit = {},
) : TvShell, AutoCloseable {

    override suspend fun run(command: String): String = withContext(Dispatchers.IO) {
        try {
            val startNs = System.nanoTime()
            val output = kadb.shell(command).allOutput
            // The trace line holds the elapsed milliseconds (e.g. 2,500,000 ns / 1,000,000 = 2 ms)
            // and at most 2,000 characters of trimmed output, while the caller still gets the full
            // output.
            trace("$ $command  (${(System.nanoTime() - startNs) / 1_000_000} ms)\n" +
                output.trimEnd().take(2_000))
            output
        } catch (e: IOException) {
            trace("$ $command  !! ${e.javaClass.simpleName}: ${e.message}")
            throw TvConnectionLost(e.message ?: "connection lost", e)
        } catch (e: IllegalStateException) {
            // This case is converted to TvConnectionLost like an IOException, but without writing
            // a trace line.
            throw TvConnectionLost(e.message ?: "connection lost", e)
        }
    }

    override suspend fun push(bytes: ByteArray, remotePath: String) = withContext(Dispatchers.IO) {
        try {
            // "644" parsed in base 8 gives mode 420 (rw-r--r--), and the file's modification time
            // is the current wall-clock time.
            kadb.push(Buffer().write(bytes), remotePath, "644".toInt(8), System.currentTimeMillis())
            trace("push ${bytes.size} bytes -> $remotePath")
        } catch (e: IOException) {
            trace("push $remotePath !! ${e.message}")
            throw TvConnectionLost(e.message ?: "connection lost", e)
        }
    }

    val isAlive: Boolean
        get() = kadb.connectionCheck()

    // Errors while closing are discarded, and `.let {}` turns the result into Unit.
    override fun close() = runCatching { kadb.close() }.let {}
}
