/*
 * Bundles end results: freed megabytes (null until known), a new-home flag, the debug check,
 * action records and restore status.
 */
package dev.solmedor.app

import dev.solmedor.core.ops.ActionRecord

/**
 * Every field has a default, so DoneState() starts with debugging UNKNOWN and restore Idle.
 */
data class DoneState(
    val freedMb: Int? = null,
    val newHome: Boolean = false,
    val debugging: DebugCheck = DebugCheck.UNKNOWN,
    val records: List<ActionRecord> = emptyList(),
    val restore: RestoreUi = RestoreUi.Idle,
)
