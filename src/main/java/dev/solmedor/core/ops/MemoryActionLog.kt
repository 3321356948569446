/*
 * Keeps action records in memory; both methods lock the same list, and records returns a snapshot
 * copy.
 */
package dev.solmedor.core.ops

class MemoryActionLog : ActionLog {
    private val items = mutableListOf<ActionRecord>()
    override fun append(record: ActionRecord) { synchronized(items) { items += record } }
    override fun records(): List<ActionRecord> = synchronized(items) { items.toList() }
}
