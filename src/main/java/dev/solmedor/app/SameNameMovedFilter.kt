package dev.solmedor.app

import dev.solmedor.core.flow.FoundTv

import kotlin.jvm.internal.Ref

/** Same name, different host = the TV moved. */
class SameNameMovedFilter(private val name: String, private val tv: Ref.ObjectRef<FoundTv>) {
    /**
     * tv.element is read on every call, so later updates to the holder apply.
     */
    operator fun invoke(f: FoundTv): Boolean = f.name == name && f.host != tv.element.host
}
