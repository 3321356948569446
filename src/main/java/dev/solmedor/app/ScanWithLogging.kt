/*
 * Runs the real scan to completion and reports any failure other than cancellation as a failed
 * Result instead of throwing it.
 */
package dev.solmedor.app

import java.util.concurrent.CancellationException

class ScanWithLogging(private val model: WizardViewModel) {
    suspend fun run(): Result<Unit> = try {
        model.real().scan().collect(FoundTvCollector(model))
        Result.success(Unit)
    } catch (c: CancellationException) {
        // Cancellation must reach the enclosing coroutine.
        throw c
    } catch (e: Throwable) {
        // A null exception message is logged as "scan failed: null".
        model.trace.line("scan failed: ${e.message}")
        Result.failure(e)
    }
}
