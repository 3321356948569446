/*
 * Checks that SubnetScanner sweeps only the private /24 of a given address, using a prober that
 * records each host asked and answers without touching the network.
 */
package dev.solmedor.adb

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubnetScannerTest {
    @Test fun sweepsOnlyThePrivateSlash24AndReportsOpenHosts() = runBlocking {
        val asked = ConcurrentLinkedQueue<String>()
        // A fake prober: no packet leaves this machine.
        val prober = PortProber { host, _, _ ->
            asked += host
            // Both .7 and .42 answer OPEN, so the result holding only .7 shows the scanner never
            // reports the address it was given.
            if (host.endsWith(".7") || host.endsWith(".42")) PortProber.Result.OPEN else PortProber.Result.CLOSED
        }
        val found = SubnetScanner(prober).scan("192.168.1.42").toList()
        assertEquals(listOf("192.168.1.7"), found)
        // Pins the sweep at 253 probes for one /24.
        assertEquals(253, asked.size)
        assertTrue(SubnetScanner.hostsOf("8.8.8.8").isEmpty())
        assertTrue(SubnetScanner.hostsOf("172.32.0.1").isEmpty())
        // The sweep starts at .1 of the same /24, whatever the host part of the given address.
        assertEquals("10.1.2.1", SubnetScanner.hostsOf("10.1.2.200").first())
    }
}
