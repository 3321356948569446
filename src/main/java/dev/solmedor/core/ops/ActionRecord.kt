/*
 * Holds one serializable entry pairing an Op and Phase with a timestamp and target string.
 */
package dev.solmedor.core.ops

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing before or detail field falls back to its null default.
 */
@Serializable
data class ActionRecord(
    val ts: Long,
    val op: Op,
    val target: String,
    val phase: Phase,
    val before: String? = null,
    val detail: String? = null,
)
