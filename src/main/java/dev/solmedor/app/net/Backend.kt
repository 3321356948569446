package dev.solmedor.app.net

import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.ops.TvShell
import kotlinx.coroutines.flow.Flow

/** What the wizard needs from the network side: find TVs, connect or pair, probe, close. */
interface Backend {
    /** How long to give the TV to write changed package states to disk. */
    val saveWaitMs: Long

    fun scan(): Flow<FoundTv>

    suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link

    suspend fun pair(tv: FoundTv, code: String): Link

    /** Whether the TV's ADB port still accepts connections. */
    suspend fun portOpen(host: String): Boolean

    fun close(shell: TvShell?) {}
}
