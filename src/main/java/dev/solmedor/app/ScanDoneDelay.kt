package dev.solmedor.app

import dev.solmedor.core.flow.ConnectEvent

import kotlinx.coroutines.delay

/** After 3.5 s, tells the model the scan is done. */
class ScanDoneDelay(private val model: WizardViewModel) {
    suspend operator fun invoke() {
        // ScanDone is sent only if this coroutine is not cancelled during the wait.
        delay(3500)
        model.connect(ConnectEvent.ScanDone)
    }
}
