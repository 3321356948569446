package dev.solmedor.app

import dev.solmedor.app.net.Backend
import dev.solmedor.core.flow.FoundTv

import kotlinx.coroutines.flow.first

/** Looks for the TV under the same name at a new address. */
class MovedTvScan(
    private val backend: Backend,
    private val name: String,
    private val tv: FoundTv,
) {
    /**
     * Suspends until a matching TV appears; if the scan flow ends first, first throws
     * NoSuchElementException.
     */
    suspend operator fun invoke(): FoundTv =
        backend.scan().first { SameNameMovedFilter(name, tv)(it) }
}
