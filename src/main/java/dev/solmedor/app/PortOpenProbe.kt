package dev.solmedor.app

import dev.solmedor.app.net.Backend

/** Asks the backend whether the host's port is open; used by Finisher.debuggingOff. */
class PortOpenProbe(private val backend: Backend, private val host: String) {
    /**
     * Each call asks the backend again, so the answer is never cached.
     */
    suspend operator fun invoke(): Boolean = backend.portOpen(host)
}
