package dev.solmedor.core.ops

/**
 * Where actions go to be remembered.
 */
interface ActionLog {
    fun append(record: ActionRecord)
    /**
     * The helpers over this list read records in list order, so order decides their results.
     */
    fun records(): List<ActionRecord>
}
