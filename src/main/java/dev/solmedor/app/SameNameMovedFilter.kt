package dev.solmedor.app

import dev.solmedor.core.flow.FoundTv

/** Same name, different host = the TV moved. */
class SameNameMovedFilter(private val name: String, private val tv: FoundTv) {
    operator fun invoke(f: FoundTv): Boolean = f.name == name && f.host != tv.host
}
