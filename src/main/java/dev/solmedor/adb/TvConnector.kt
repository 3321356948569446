package dev.solmedor.adb

import com.flyfishxu.kadb.Kadb
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Turns a TV address into a connected [KadbTvShell].
 *
 * After a port probe it sends exactly one shell command and waits for the TV to
 * answer it, which happens once the user has tapped Allow on the TV. After
 * [allowHintMs] the caller is told that the TV is waiting for Allow; after
 * [allowTimeoutMs] a watchdog closes the connection. Nothing resends.
 */
class TvConnector(
    private val prober: PortProber = PortProber.SOCKETS,
    val allowHintMs: Long = 1_200,
    val allowTimeoutMs: Long = 90_000,
    val trace: (String) -> Unit = {},
) {
    suspend fun connect(
        host: String,
        port: Int = 5555,
        onAwaitingAllow: () -> Unit = {},
    ): ConnectResult = coroutineScope {
        when (prober.probe(host, port, timeoutMs = 1_500)) {
            PortProber.Result.CLOSED -> return@coroutineScope ConnectResult.PortClosed
            PortProber.Result.NO_ANSWER -> return@coroutineScope ConnectResult.Unreachable
            PortProber.Result.OPEN -> Unit
        }
        trace("connect $host:$port")
        // The read timeout exceeds the watchdog by 5 s (95_000 ms with the defaults), so the
        // watchdog, not the socket, ends the wait.
        val kadb = Kadb.create(host, port, 3_000, (allowTimeoutMs + 5_000).toInt())

        var hinted = false
        val hint = launch {
            delay(allowHintMs)
            hinted = true
            trace("waiting for Allow on the TV")
            onAwaitingAllow()
        }
        // The single shell is issued exactly once. When it returns, auth is done.
        val handshake = async(Dispatchers.IO) { runCatching { kadb.shell("echo solmedor-ok").allOutput } }
        val watchdog = launch {
            delay(allowTimeoutMs)
            trace("no Allow after ${allowTimeoutMs / 1000} s")
            kadb.close() // fails the pending shell
        }

        try {
            val result = handshake.await()
            // Cancelling after the await leaves an already-fired watchdog completed and not
            // cancelled, which the failure branch relies on.
            hint.cancel()
            watchdog.cancel()

            result.fold(
                onSuccess = { out ->
                    if (out.contains("solmedor-ok")) {
                        trace("connected $host:$port")
                        // The shell now owns the connection, so it is not closed here.
                        ConnectResult.Connected(KadbTvShell(kadb, trace))
                    } else {
                        kadb.close()
                        ConnectResult.Failed("unexpected answer: ${out.take(80)}")
                    }
                },
                onFailure = { e ->
                    kadb.close()
                    trace("connect failed: ${e.javaClass.simpleName}: ${e.message}")
                    when {
                        // The watchdog finished on its own only if the timeout fired and its close
                        // failed the shell, so this must be checked before the hint flag.
                        watchdog.isCompleted && !watchdog.isCancelled -> ConnectResult.AllowTimedOut
                        // A failure after the hint appeared is reported as the user refusing on
                        // the TV.
                        hinted -> ConnectResult.Denied
                        else -> ConnectResult.Failed(e.message ?: e.javaClass.simpleName)
                    }
                },
            )
        } catch (e: CancellationException) {
            // Close the connection so a cancelled connect leaves no open socket, then rethrow so
            // cancellation still propagates.
            kadb.close()
            throw e
        }
    }

    suspend fun pairAndConnect(
        host: String,
        pairPort: Int,
        code: String,
        connectPort: Int,
    ): ConnectResult {
        val digits = code.filter(Char::isDigit)
        // "123 456" and "123-456" both reduce to "123456".
        if (digits.length != 6) return ConnectResult.Failed("The pairing code has 6 digits.")
        return try {
            trace("pair $host:$pairPort")
            Kadb.pair(host, pairPort, digits, "solmedor")
            connect(host, connectPort)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            trace("pair failed: ${e.javaClass.simpleName}: ${e.message}")
            ConnectResult.Failed("Pairing didn't work. Check the code and try again (${e.javaClass.simpleName}).")
        }
    }
}
