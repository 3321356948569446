package dev.solmedor.app

import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.FoundTv
import kotlinx.coroutines.flow.FlowCollector

class FoundTvCollector(private val model: WizardViewModel) : FlowCollector<FoundTv> {
    /**
     * Called once per found TV, in emission order; the scan waits for connect to return.
     */
    override suspend fun emit(value: FoundTv) {
        model.connect(ConnectEvent.Found(value))
    }
}
