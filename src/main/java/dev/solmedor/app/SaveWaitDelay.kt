package dev.solmedor.app

import dev.solmedor.app.net.Backend

import kotlinx.coroutines.delay

/** Waits the backend's save-wait time; the passed value is ignored. */
class SaveWaitDelay(private val backend: Backend) {
    /**
     * backend.saveWaitMs is read on each call, so changes apply to the next wait.
     */
    suspend operator fun invoke(ms: Long) = delay(backend.saveWaitMs)
}
