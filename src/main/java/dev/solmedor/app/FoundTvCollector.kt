package dev.solmedor.app

import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.FoundTv

import kotlinx.coroutines.flow.FlowCollector

/** Feeds each discovered TV into the model as a Found event. */
internal class FoundTvCollector(private val model: WizardViewModel) : FlowCollector<FoundTv> {
    /**
     * Called once per found TV, in emission order; the scan waits for connect to return.
     */
    override suspend fun emit(value: FoundTv) {
        // Each TV is forwarded as soon as it arrives; duplicates are not filtered here.
        model.connect(ConnectEvent.Found(value))
    }
}
