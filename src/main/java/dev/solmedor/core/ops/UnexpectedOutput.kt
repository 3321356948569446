/*
 * Signals that a shell command answered with output the code cannot use.
 */
package dev.solmedor.core.ops

/**
 * The message quotes only the first 200 characters of the output.
 */
class UnexpectedOutput(
    val command: String,
    val output: String,
) : RuntimeException("Unexpected answer to \"$command\": ${output.take(200)}")
