package dev.solmedor.core.ops

import dev.solmedor.core.lists.Protected

/**
 * Turns off the picked apps one at a time, record-before-act: each package goes on the TV's undo
 * list and into the action log before it is disabled, and is then checked against the disabled list.
 */
class Debloater(
    private val tv: TvShell,
    private val log: ActionLog,
    private val waitForAutosave: suspend () -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Reports each package's result to [onResult] as it happens. */
    suspend fun run(
        queue: List<String>,
        liveProtected: Set<String>,
        keep: Set<String>,
        onResult: (PkgResult) -> Unit,
    ): DebloatOutcome {
        val results = mutableListOf<PkgResult>()
        fun report(r: PkgResult) {
            results += r
            onResult(r)
        }
        return try {
            val installed = Parse.packages(tv.run(Commands.LIST_PACKAGES))
            val off = Parse.packages(tv.run(Commands.LIST_DISABLED))
            for (pkg in queue) {
                val why = Protected.reason(pkg, liveProtected, keep)
                when {
                    why != null -> report(PkgResult.Skipped(pkg, why))
                    pkg !in installed -> report(PkgResult.NotInstalled(pkg))
                    pkg in off -> report(PkgResult.AlreadyOff(pkg))
                    else -> {
                        // Nothing is turned off that the TV's own undo list doesn't hold.
                        if (!Parse.lines(tv.run(Commands.mirror(listOf(pkg)))).contains("ok")) {
                            return DebloatOutcome.Stopped(results, "solmedor couldn't save its undo list on the TV.")
                        }
                        log.append(ActionRecord(clock(), Op.DISABLE, pkg, Phase.INTENT))
                        val out = tv.run(Commands.disable(pkg))
                        val yes = pkg in Parse.packages(tv.run(Commands.LIST_DISABLED))
                        log.append(ActionRecord(clock(), Op.DISABLE, pkg, if (yes) Phase.DONE else Phase.FAILED, detail = out.trim().take(200)))
                        report(
                            if (yes) PkgResult.Disabled(pkg)
                            else PkgResult.Failed(pkg, Parse.lines(out).firstOrNull { it.startsWith("Error") } ?: "it didn't stay off"),
                        )
                    }
                }
            }
            // Android writes package states to disk a little later; the TV gets that time once.
            waitForAutosave()
            DebloatOutcome.Finished(results)
        } catch (_: TvConnectionLost) {
            DebloatOutcome.Disconnected(results)
        } catch (e: UnexpectedOutput) {
            DebloatOutcome.Stopped(results, "Your TV gave an answer solmedor didn't expect to \"${e.command}\".")
        }
    }
}
