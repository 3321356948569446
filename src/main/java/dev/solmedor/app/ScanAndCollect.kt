/*
 * Collects the demo backend's scan flow, passing each emission to FoundTvCollector.
 */
package dev.solmedor.app

import dev.solmedor.app.net.DemoBackend

class ScanAndCollect(private val backend: DemoBackend, private val model: WizardViewModel) {
    suspend fun run() {
        backend.scan().collect(FoundTvCollector(model))
    }
}
