package dev.solmedor.core.ops

/**
 * Sealed, so a when over these cases must handle each one.
 */
sealed interface WraithCheck {

    data object OwnsWifi : WraithCheck

    data object Ok : WraithCheck

    data object Persistent : WraithCheck

    data object SetupIncomplete : WraithCheck

    /** The state could not be determined; [why] gives the reason. */
    data class Unknown(val why: String) : WraithCheck
}
