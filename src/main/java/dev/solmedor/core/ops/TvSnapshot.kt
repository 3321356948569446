package dev.solmedor.core.ops

import dev.solmedor.core.lists.TvInfo

/**
 * Everything one discovery burst returns.
 *
 * [liveProtected] holds the packages that currently own the enabled or default
 * input method, an enabled accessibility service or a TV input.
 *
 * [memAvailableKb] is null when /proc/meminfo gave no available-memory value.
 */
data class TvSnapshot(
    val info: TvInfo,
    val props: Map<String, String>,
    val installed: Set<String>,
    val disabled: Set<String>,
    val home: String?,
    val liveProtected: Set<String>,
    val memAvailableKb: Long?,
)
