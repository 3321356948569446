package dev.solmedor.core.ops

import kotlin.ranges.coerceAtLeast

data class FinishReport(val memBeforeKb: Long?, val memAfterKb: Long?) {
    /** MB gained between the two readings, or null if either reading was unavailable. */
    val freedMb: Int?
        get() {
            val before = memBeforeKb
            val after = memAfterKb
            if (before == null || after == null) return null
            // A fall in available memory counts as 0 MB freed. Division truncates: 204800 KB
            // gained gives 200 MB.
            return ((after - before).coerceAtLeast(0L) / 1024).toInt()
        }
}
