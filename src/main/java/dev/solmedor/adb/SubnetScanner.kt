package dev.solmedor.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Finds devices on the phone's subnet that have the given TCP port (default 5555)
 * open. /24 only: derive the prefix from the phone's IPv4 and never enumerate a huge range.
 *
 * Connects are bounded by a parallelism cap and a per-host timeout, and scanning is
 * cancel-safe: the flow stops producing when the collector cancels.
 */
class SubnetScanner(
    private val prober: PortProber = PortProber.SOCKETS,
    private val port: Int = 5555,
    private val timeoutMs: Int = 300,
    private val parallel: Int = 64,
) {
    /** Open-port hosts on phoneIp's /24 (excluding the phone itself), emitted as found. */
    fun scan(phoneIp: String): Flow<String> = channelFlow {
        val hosts = hostsOf(phoneIp)
        // Every host gets a coroutine at once; the permit limits simultaneous connects to
        // parallel.
        val gate = Semaphore(parallel)
        // coroutineScope suspends until every probe finishes, so the flow completes only after all
        // hosts were tried; collector cancellation cancels the pending probes.
        coroutineScope {
            for (host in hosts) {
                launch(Dispatchers.IO) {
                    gate.withPermit {
                        if (prober.probe(host, port, timeoutMs) == PortProber.Result.OPEN) {
                            // send, unlike a plain flow emit, may be called from these concurrent
                            // IO coroutines.
                            send(host)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** Hosts to probe for phoneIp's /24: .1–.254 except the phone itself. Empty if not a
            private IPv4 (public ranges are never scanned). */
        fun hostsOf(phoneIp: String): List<String> {
            val o = IPV4.matchEntire(phoneIp)?.groupValues?.drop(1)?.map { it.toInt() } ?: return emptyList()
            if (o.any { it > 255 }) return emptyList()
            if (!isPrivate(o)) return emptyList()
            val prefix = "${o[0]}.${o[1]}.${o[2]}."
            return (1..254).filter { it != o[3] }.map { prefix + it }
        }

        /** True for octets in a private (RFC 1918) range. Gates subnet scanning so
         *  a public address can never get scanned. */
        private fun isPrivate(o: List<Int>): Boolean {
            return o[0] == 10 ||
                (o[0] == 172 && o[1] in 16..31) ||
                (o[0] == 192 && o[1] == 168)
        }

        /** Exactly four in-range octets separated by single dots — no dotted-hostname garbage. */
        fun isValidHost(s: String): Boolean {
            val o = IPV4.matchEntire(s.trim())?.groupValues?.drop(1)?.map { it.toInt() } ?: return false
            return o.all { it in 0..255 }
        }

        private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")
    }
}
