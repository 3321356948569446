/*
 * Defines the closed set of events for a TV connection flow: scanning, picking or typing a target,
 * pairing, and the attempt outcome.
 */
package dev.solmedor.core.flow

sealed interface ConnectEvent {
    data object StartScan : ConnectEvent
    data class Found(val tv: FoundTv) : ConnectEvent
    data object ScanDone : ConnectEvent
    data class Pick(val tv: FoundTv) : ConnectEvent
    data class TypedIp(val text: String) : ConnectEvent

    data object AwaitingAllow : ConnectEvent
    data object AllowRetryAvailable : ConnectEvent
    /**
     * pairPort is nullable, so a code can be submitted without a pairing port.
     */
    data class SubmitCode(val code: String, val pairPort: Int?) : ConnectEvent

    data class Result(val attempt: Attempt, val message: String? = null) : ConnectEvent
    data object Retry : ConnectEvent
    data object Back : ConnectEvent
}
