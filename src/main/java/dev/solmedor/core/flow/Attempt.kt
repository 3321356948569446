/*
 * Lists the possible outcomes of one connection attempt, reported through ConnectEvent.Result.
 */
package dev.solmedor.core.flow

enum class Attempt { CONNECTED, PORT_CLOSED, UNREACHABLE, DENIED, ALLOW_TIMED_OUT, FAILED }
