/*
 * Checks whether a TCP port accepts a connection within a timeout, and tells a refused connection
 * apart from one that gets no reply. SOCKETS opens a plain socket on the IO dispatcher and closes
 * it as soon as the connect finishes.
 */
package dev.solmedor.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Is this address's ADB port reachable at all?
 */
fun interface PortProber {
    enum class Result { OPEN, CLOSED, NO_ANSWER }
    suspend fun probe(host: String, port: Int, timeoutMs: Int): Result

    companion object {
        /** Plain blocking sockets, run on the IO dispatcher. */
        val SOCKETS: PortProber = object : PortProber {
            override suspend fun probe(host: String, port: Int, timeoutMs: Int): Result =
                withContext(Dispatchers.IO) {
                    try {
                        // A timeoutMs of 0 makes Socket.connect wait with no time limit.
                        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
                        Result.OPEN
                    } catch (_: ConnectException) {
                        // This must be caught before IOException, its supertype, or a refused port
                        // would be reported as NO_ANSWER.
                        Result.CLOSED        // connection refused
                    } catch (_: SocketTimeoutException) {
                        Result.NO_ANSWER     // no reply within the timeout
                    } catch (_: IOException) {
                        // Any other IO failure, such as an unresolvable host, is also treated as
                        // no answer.
                        Result.NO_ANSWER
                    }
                }
        }
    }
}
