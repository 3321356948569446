/*
 * Serializable record of one TV, with lastSeen held as a plain Long.
 */
package dev.solmedor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class KnownTv(
    val serial: String, val title: String, val model: String, val host: String,
    val lastSeen: Long,
)
