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

/**
 * Packages we disabled, or set out to disable, and have not enabled again.
 *
 * A failed disable falls back to the last confirmed state of the package.
 */
fun List<ActionRecord>.disabledByUs(): Set<String> {
    val disabled = mutableMapOf<String, Boolean>()
    val attempted = mutableMapOf<String, Boolean>()
    for (r in this) {
        when {
            r.op == Op.DISABLE && r.phase == Phase.INTENT -> { disabled[r.target] = true }
            r.op == Op.DISABLE && r.phase == Phase.DONE -> { disabled[r.target] = true; attempted[r.target] = true }
            // A failure stays disabled only after a confirmed disable: DONE, then a new INTENT and
            // FAILED, stays true; INTENT then FAILED alone ends false.
            r.op == Op.DISABLE && r.phase == Phase.FAILED -> disabled[r.target] = attempted[r.target] ?: false
            // Clearing attempted here makes a later failed disable report not disabled.
            r.op == Op.ENABLE && r.phase == Phase.DONE -> { disabled[r.target] = false; attempted[r.target] = false }
        }
    }
    return disabled.filterValues { it }.keys
}

/**
 * The disable intents with no later outcome recorded — neither done nor failed.
 */
fun List<ActionRecord>.pendingDisables(): Set<String> {
    val pending = linkedSetOf<String>()
    for (r in this) {
        if (r.op != Op.DISABLE) continue
        // A DONE or FAILED record resolves the target; a later INTENT reopens it.
        if (r.phase == Phase.INTENT) pending += r.target else pending -= r.target
    }
    return pending
}

/**
 * The launcher that was in place before we touched it: the earliest non-failed home change that
 * recorded what it replaced.
 */
fun List<ActionRecord>.originalHome(): String? =
    firstOrNull { it.op == Op.SET_HOME && it.phase != Phase.FAILED && it.before != null }?.before

/**
 * Whether the launcher was installed by us and not uninstalled since.
 */
fun List<ActionRecord>.launcherInstalledByUs(pkg: String): Boolean {
    var owned = false
    for (r in this) {
        if (r.target != pkg) continue
        when {
            r.op == Op.INSTALL && r.phase == Phase.DONE -> owned = true
            // Only DONE records count, and the last install or uninstall wins.
            r.op == Op.UNINSTALL && r.phase == Phase.DONE -> owned = false
        }
    }
    return owned
}

/** Settings we changed, with the first recorded previous value of each. */
fun List<ActionRecord>.changedSettings(): Map<String, String?> {
    val out = linkedMapOf<String, String?>()
    for (r in this) {
        if (r.op != Op.SETTING || r.phase == Phase.FAILED) continue
        // Keeps the earliest non-failed before value, including null, so later changes don't
        // replace it.
        if (r.target !in out) out[r.target] = r.before
    }
    return out
}
