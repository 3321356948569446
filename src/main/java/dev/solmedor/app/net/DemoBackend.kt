package dev.solmedor.app.net

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.testing.FakeTv

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Sandbox TV backed by [FakeTv]. Lets the whole app run without a real TV or LAN:
 * scan finds one device ("Demo TV"), connect succeeds, and commands act on a
 * predictable in-memory TV (see FakeTv).
 */
class DemoBackend(val tv: FakeTv = FakeTv.googleTv()) : Backend {

    var debuggingOn = true

    override val saveWaitMs: Long = 1200

    override fun scan(): Flow<FoundTv> = flow {
        // Emits exactly one device, then the flow completes.
        delay(700)
        emit(DEMO)
    }

    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link {
        delay(500)
        onAwaitingAllow() // the TV now waits for the user to tap "Allow"
        delay(1500)
        // Every successful connect turns debugging back on, undoing the false that portOpen sets.
        debuggingOn = true
        // `this.tv` is needed because the FoundTv parameter `tv` shadows the FakeTv property.
        return Link(Attempt.CONNECTED, SlowShell(this.tv))
    }

    /**
     * Any code is accepted, and the empty callback means no "Allow" prompt is signalled during
     * pairing.
     */
    override suspend fun pair(tv: FoundTv, code: String): Link = connect(tv) {}

    override suspend fun portOpen(host: String): Boolean {
        // The demo TV always reports the port as closed and turns debugging off.
        debuggingOn = false
        return false
    }

    companion object {
        val DEMO = FoundTv("demo", "Demo TV (no real TV)", "TCL Smart TV Pro", true)
    }

    /** Adds a small delay to each call, like a real TV. */
    private class SlowShell(private val tv: FakeTv) : TvShell {
        override suspend fun run(command: String): String {
            delay(40)
            return tv.run(command)
        }

        override suspend fun push(bytes: ByteArray, remotePath: String) {
            delay(300)
            tv.push(bytes, remotePath)
        }
    }
}
