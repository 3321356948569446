package dev.solmedor.core.flow

sealed interface WizardEvent {
    /** The choice on the welcome screen — what kind of TV is on the other end. */
    data class Choose(val kind: TvKind) : WizardEvent
    /**
     * Accepted from any step while not busy; it drops the chosen kind and starts a restore run.
     */
    data object RestoreTapped : WizardEvent
    data object Ready : WizardEvent // "I'm ready" on the get-ready screen
    /**
     * Acted on only in CONNECT; true always sets the kind to FIRE_TV.
     */
    data class Connected(val fireOs: Boolean) : WizardEvent
    data object StartTidy : WizardEvent
    /** The home-screen step was finished. */
    data object HomeScreenDone : WizardEvent
    /** The tidy run ended; [stopped] if the user pressed Stop. */
    data class TidyEnded(val stopped: Boolean, val launcherPossible: Boolean) : WizardEvent
    /** Jump straight to the end. */
    data object ToDone : WizardEvent
    data object StartOver : WizardEvent
    data object Back : WizardEvent

    /** UI-owned flags the wizard mirrors (the services live outside the reducer). */
    data class Busy(val busy: Boolean) : WizardEvent
}
