/*
 * Finds TVs on the local network by merging three DNS-SD browsers (Google Cast, ADB TLS connect,
 * ADB pairing) with an ADB subnet sweep into one cold Flow of FoundTv. Each found service is
 * resolved, kept only if its host is IPv4, and mapped to a partial FoundTv holding just what that
 * service reveals; sweep hits are flagged legacyOpen. A Wi-Fi multicast lock and the started
 * discovery listeners live as long as collection and are released when it ends. phoneIpv4 supplies
 * the address the sweep starts from.
 */
package dev.solmedor.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import dev.solmedor.adb.SubnetScanner
import dev.solmedor.core.flow.FoundTv
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

class Discovery(private val context: Context, private val trace: (String) -> Unit) {
    private val nsd = context.getSystemService(NsdManager::class.java)

    /**
     * Returns null with no active network, or when its capabilities exist but include neither
     * Wi-Fi nor Ethernet; null capabilities skip that check. Otherwise yields the link's first
     * non-loopback IPv4 address, or null if there is none.
     */
    fun phoneIpv4(): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm?.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network)
        if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) return null
        return cm.getLinkProperties(network)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }

    fun scan(): Flow<FoundTv> = callbackFlow {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference-counted, so the single release in finally frees it; a failed acquire is
        // swallowed and the scan goes on without the lock.
        val lock = wifi?.createMulticastLock("solmedor")?.apply {
            setReferenceCounted(false)
            runCatching { acquire() }
        }
        val nsdListeners = mutableListOf<NsdManager.DiscoveryListener>()

        fun browse(type: String, toTv: (NsdServiceInfo) -> FoundTv?) {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    trace("nsd $type failed $errorCode")
                }
                override fun onServiceFound(info: NsdServiceInfo) {
                    // Found entries must be resolved before host and port are known; trySend never
                    // blocks the callback and drops the result if the channel cannot take it.
                    resolve(info) { resolved -> toTv(resolved)?.let { trySend(it) } }
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            // The listener is recorded only when discoverServices does not throw, so finally stops
            // just the browsers that were started.
            runCatching {
                nsd?.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener)
                nsdListeners.add(listener)
            }.onFailure { trace("nsd $type: ${it.message}") }
        }

        browse("_googlecast._tcp") { info ->
            hostV4(info)?.let { FoundTv(it, txt(info, "fn"), txt(info, "md")) }
        }
        browse("_adb-tls-connect._tcp") { info ->
            hostV4(info)?.let { FoundTv(it, tlsPort = info.port) }
        }
        browse("_adb-tls-pairing._tcp") { info ->
            hostV4(info)?.let { FoundTv(it, pairPort = info.port) }
        }

        // Sweeps the local subnet for ADB in parallel with the NSD browsers;
        // its hits are reported as optimistic.
        val ip = phoneIpv4()
        trace("scan from ${ip ?: "no Wi-Fi address"}")
        // Runs in the producer scope, so cancelling collection cancels it; send suspends while the
        // collector lags.
        val sweep = launch {
            ip?.let { local ->
                SubnetScanner().scan(local).collect { host ->
                    send(FoundTv(host, legacyOpen = true))
                }
            }
        }
        // awaitClose is reached only after the sweep ends; NSD results keep arriving meanwhile.
        // The stops sit in finally, so a scan cancelled during the sweep still releases them.
        try {
            sweep.join()
            awaitClose()
        } finally {
            for (listener in nsdListeners) runCatching { nsd?.stopServiceDiscovery(listener) }
            runCatching { lock?.release() }
        }
    }

    // Resolves the service, retrying once after a short delay on FAILURE_ALREADY_ACTIVE.
    private fun resolve(info: NsdServiceInfo, onResolved: (NsdServiceInfo) -> Unit) {
        val listener = object : NsdManager.ResolveListener {
            // Each listener, and so each service, gets at most one retry, reusing this same
            // listener after 300 ms on the main thread; other error codes are dropped silently.
            var retried = false

            override fun onServiceResolved(si: NsdServiceInfo) = onResolved(si)
            override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && !retried) {
                    retried = true
                    Handler(Looper.getMainLooper()).postDelayed(
                        { runCatching { nsd?.resolveService(info, this) } }, 300L
                    )
                }
            }
        }
        runCatching { nsd?.resolveService(info, listener) }
    }

    /**
     * An IPv6 or missing host gives null, which makes every browse mapper skip that service.
     */
    private fun hostV4(info: NsdServiceInfo): String? =
        (info.host as? Inet4Address)?.hostAddress

    /**
     * For example, a stored value " Den " becomes "Den"; missing, blank or whitespace-only values
     * give null.
     */
    private fun txt(info: NsdServiceInfo, key: String): String? =
        info.attributes[key]?.let { String(it, Charsets.UTF_8) }?.trim()?.ifEmpty { null }
}
