package dev.solmedor.adb

/**
 * Sealed, so a `when` over these cases must handle every one.
 */
sealed interface ConnectResult {
    /** Connected with a usable shell. */
    data class Connected(val shell: KadbTvShell) : ConnectResult

    data object PortClosed : ConnectResult

    data object Unreachable : ConnectResult

    data object AllowTimedOut : ConnectResult

    data object Denied : ConnectResult

    /** Any other failure, with its message. */
    data class Failed(val message: String) : ConnectResult
}
