package dev.solmedor.app

import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.WraithCheck

/** Disables the setup wraith, then runs the handover with the last dock. */
class HomeActionStep(private val onEthernet: Boolean, private val model: WizardViewModel) {
    suspend operator fun invoke(h: LauncherHandover, apk: ByteArray, sdk: Int): HandoverOutcome {
        val wraith = h.disableSetupWraith(onEthernet)
        // Any wraith result other than Ok stops here and returns the model's message, so the
        // handover never runs.
        if (wraith != WraithCheck.Ok) return model.wraithMessage(wraith)
        return h.run(apk, model.lastDock, sdk)
    }
}
