/*
 * Connects the wizard to a real TV over ADB: each connect or pair first sets up the app's key from
 * keyFile on the IO dispatcher, then hands off to a TvConnector and turns its ConnectResult into
 * the wizard's Link. Scanning goes straight to Discovery. One PortProber, by default
 * PortProber.SOCKETS, serves both the connector and portOpen.
 */
package dev.solmedor.app.net

import dev.solmedor.adb.AdbIdentity
import dev.solmedor.adb.ConnectResult
import dev.solmedor.adb.KadbTvShell
import dev.solmedor.adb.PortProber
import dev.solmedor.adb.TvConnector
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvShell
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The real TV over ADB: the app's key, [TvConnector] on port 5555, [Discovery] and [PortProber]. */
class AdbBackend(
    private val discovery: Discovery,
    private val keyFile: File,
    private val trace: (String) -> Unit,
    private val prober: PortProber = PortProber.SOCKETS,
) : Backend {
    /**
     * Built once from the same prober that portOpen uses, so a prober given to the constructor
     * governs both connecting and the port check.
     */
    private val connector = TvConnector(prober, trace = trace)

    override val saveWaitMs: Long = 5_000

    override fun scan() = discovery.scan()

    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link {
        // Runs on the IO dispatcher and again on every call, so each connect starts with the key
        // from keyFile in place.
        withContext(Dispatchers.IO) { AdbIdentity.use(keyFile) }
        return link(connector.connect(tv.host, onAwaitingAllow = onAwaitingAllow))
    }

    override suspend fun pair(tv: FoundTv, code: String): Link {
        // Both ports must be known before anything else happens: a missing one returns FAILED with
        // its own message, and neither the key nor the network is touched.
        val pairPort = tv.pairPort ?: return Link(Attempt.FAILED, message = "Type the pairing port your TV shows.")
        val tlsPort = tv.tlsPort ?: return Link(Attempt.FAILED, message = "Your TV isn't showing Wireless debugging any more.")
        withContext(Dispatchers.IO) { AdbIdentity.use(keyFile) }
        return link(connector.pairAndConnect(tv.host, pairPort, code, tlsPort))
    }

    /**
     * A single probe of port 5555 with a 1,500 limit; only OPEN counts, so a closed port and a
     * probe with no answer both give false.
     */
    override suspend fun portOpen(host: String): Boolean =
        prober.probe(host, 5555, 1_500) == PortProber.Result.OPEN

    /**
     * Only a KadbTvShell is closed; any other shell, or null, is ignored.
     */
    override fun close(shell: TvShell?) {
        (shell as? KadbTvShell)?.close()
    }

    /**
     * Maps each connector outcome one to one onto an Attempt. Only Connected carries a shell and
     * only Failed carries a message.
     */
    private fun link(r: ConnectResult): Link = when (r) {
        is ConnectResult.Connected -> Link(Attempt.CONNECTED, r.shell)
        ConnectResult.PortClosed -> Link(Attempt.PORT_CLOSED)
        ConnectResult.Unreachable -> Link(Attempt.UNREACHABLE)
        ConnectResult.AllowTimedOut -> Link(Attempt.ALLOW_TIMED_OUT)
        ConnectResult.Denied -> Link(Attempt.DENIED)
        is ConnectResult.Failed -> Link(Attempt.FAILED, message = r.message)
    }
}
