package dev.solmedor.app

import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover

/** Runs the install-home handover with the given dock. */
class InstallHomeStep(private val dock: List<String>) {
    /**
     * Unlike HomeActionStep, this skips the wraith check and uses its own dock.
     */
    suspend operator fun invoke(h: LauncherHandover, apk: ByteArray, sdk: Int): HandoverOutcome =
        h.run(apk, dock, sdk)
}
