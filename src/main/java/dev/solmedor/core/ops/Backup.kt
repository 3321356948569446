/*
 * Records a device snapshot (identity, properties, package lists, home and settings) and converts
 * it to and from pretty-printed JSON through one shared companion Json instance.
 */
package dev.solmedor.core.ops

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class Backup(
    val takenAt: Long,
    val serial: String,
    val model: String,
    val sdk: Int,
    val props: Map<String, String>,
    val packages: List<String>,
    val disabled: List<String>,
    val home: String?,
    val settings: Map<String, String>,
) {
    fun toJson(): String = JSON.encodeToString(serializer(), this)

    companion object {
        fun fromJson(text: String): Backup = JSON.decodeFromString(serializer(), text)
        // Extra keys in the text are skipped, but no field has a default, so a missing key still
        // fails decoding.
        private val JSON = Json { prettyPrint = true; ignoreUnknownKeys = true }
    }
}
