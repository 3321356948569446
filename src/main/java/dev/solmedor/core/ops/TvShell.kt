package dev.solmedor.core.ops

/**
 * The smallest capability the ops layer needs from a device: run a command,
 * and receive a file. Both methods are IO and therefore suspend.
 */
interface TvShell {
    /** Run one command and return its output. */
    suspend fun run(command: String): String

    /** Write [bytes] to [remotePath] on the device. */
    suspend fun push(bytes: ByteArray, remotePath: String)
}
