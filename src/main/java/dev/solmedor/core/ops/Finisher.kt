package dev.solmedor.core.ops

/**
 * Measures what clearing the background apps freed, and checks that debugging has been turned off.
 */
object Finisher {
    val TURN_OFF_STEPS: List<String> = listOf(
        "On the TV, open Settings › System › Developer options.",
        "Turn off USB debugging and Network debugging (or Wireless debugging).",
        "Come back here and tap Check it's off."
    )

    suspend fun measure(tv: TvShell, memBeforeKb: Long?): FinishReport {
        // If the read or parse throws, memAfterKb is null, so freedMb becomes null instead of
        // measure failing.
        val memAfterKb = runCatching {
            Parse.memAvailableKb(tv.run(Commands.MEMINFO))
        }.getOrNull()
        return FinishReport(memBeforeKb = memBeforeKb, memAfterKb = memAfterKb)
    }

    /** Debugging counts as off once the port no longer accepts connections. */
    suspend fun debuggingOff(portOpen: suspend () -> Boolean): Boolean = !portOpen()
}
