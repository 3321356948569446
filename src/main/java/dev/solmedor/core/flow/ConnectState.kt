package dev.solmedor.core.flow

/**
 * State of the connect flow. Each state carries what the screen needs to render it.
 */
sealed interface ConnectState {
    /** Looking for the TV on the network. [found] grows as devices show up. */
    data class Scanning(
        val found: List<FoundTv> = emptyList(),
        val done: Boolean = false,
        /** Non-null when the user typed an address we should look for. */
        val lookingFor: String? = null,
    ) : ConnectState

    /** We found it; about to ask the TV for permission. */
    data class Connecting(val tv: FoundTv) : ConnectState

    /** Waiting on the person to tap Allow on the TV. */
    data class PressAllow(val tv: FoundTv, val canRetry: Boolean = false) : ConnectState

    /** Legacy TV in developer mode: open this on the TV, then return. */
    data class TurnOnDebugging(val tv: FoundTv) : ConnectState

    /** Pairing: the TV shows a code; user types it. */
    data class Pairing(val tv: FoundTv, val error: String? = null, val busy: Boolean = false) : ConnectState

    /** Connected and ready. */
    data class Connected(val tv: FoundTv) : ConnectState

    /** Nothing found; [badIp] marks a typed address that didn't work. */
    data class NothingFound(val badIp: Boolean = false) : ConnectState

    /** Found it but couldn't reach it. */
    data class Unreachable(val tv: FoundTv) : ConnectState

    /** The TV declined the connection. */
    data class Denied(val tv: FoundTv) : ConnectState

    /** Anything else went wrong, with a message to show. */
    data class Failed(val tv: FoundTv, val message: String) : ConnectState
}
