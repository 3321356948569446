/*
 * Tears down the model's shell, lets Finisher decide from a port probe on the host whether
 * debugging is off, then logs the answer and stores OFF or STILL_ON in the UI state.
 */
package dev.solmedor.app

import dev.solmedor.app.net.Backend
import dev.solmedor.core.ops.Finisher

import kotlinx.coroutines.flow.update

/** Closes the shell, asks Finisher whether debugging is off and records the result. */
class DebuggingOffStep(
    private val backend: Backend,
    private val model: WizardViewModel,
    private val host: String,
) {
    suspend operator fun invoke() {
        backend.close(model.shell)
        // Cleared right after closing, so the model no longer holds the closed shell.
        model.shell = null
        val off = Finisher.debuggingOff { PortOpenProbe(backend, host)() }
        model.trace.line("debugging off: $off")
        model._ui.update {
            it.copy(done = it.done.copy(
                debugging = if (off) DebugCheck.OFF else DebugCheck.STILL_ON))
        }
    }
}
