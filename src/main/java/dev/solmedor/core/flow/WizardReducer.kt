package dev.solmedor.core.flow

/**
 * The wizard's rules, as data: events in, a new state out. An event that isn't
 * valid in the current state leaves the state unchanged. Back from the welcome
 * screen yields `null`, as there is nothing further back.
 *
 * Resets ([WizardEvent.StartOver], and Back out of a finished result, return to the
 * default start) start a fresh [Wizard] — so stale path knowledge can never leak
 * into a new run.
 */
object WizardReducer {

    /**
     * Returns null only for Back on WELCOME; any event that doesn't apply returns the same state.
     */
    fun reduce(s: Wizard, e: WizardEvent): Wizard? = when (e) {
        is WizardEvent.Choose -> when (s.step) {
            Step.WELCOME -> when (e.kind) {
                // SAMSUNG_LG ends at UNSUPPORTED; mode is reset to CLEAN on both branches.
                TvKind.SAMSUNG_LG -> s.copy(step = Step.UNSUPPORTED, kind = e.kind, mode = Mode.CLEAN)
                else -> s.copy(step = Step.GET_READY, kind = e.kind, mode = Mode.CLEAN)
            }
            else -> s
        }

        // Restore is its own entire invocation; it finds the TV fresh and never
        // inherits anything from a half-chosen setup flow, and it can't clobber
        // a tidy that's running.
        WizardEvent.RestoreTapped ->
            if (!s.busy) Wizard(step = Step.GET_READY, kind = null, mode = Mode.RESTORE, busy = false)
            else s

        WizardEvent.Ready ->
            if (s.step == Step.GET_READY) s.copy(step = Step.CONNECT) else s

        // Connect confirms what we found: Fire OS wins; an unconfirmed Fire TV
        // choice falls back to Android TV; otherwise the earlier choice is kept.
        is WizardEvent.Connected ->
            if (s.step == Step.CONNECT) {
                val kind = when {
                    e.fireOs -> TvKind.FIRE_TV
                    s.kind == TvKind.FIRE_TV -> TvKind.ANDROID_TV // never carried in by accident
                    else -> s.kind ?: TvKind.ANDROID_TV // Android-TV is the baseline
                }
                // A restore has nothing to review, so it finishes as soon as the TV is found.
                s.copy(step = if (s.mode == Mode.RESTORE) Step.DONE else Step.REVIEW, kind = kind)
            } else s

        // Only from REVIEW, so a double tap can't start two runs.
        WizardEvent.StartTidy ->
            if (s.step == Step.REVIEW) s.copy(step = Step.TIDYING, busy = true) else s

        is WizardEvent.Busy -> s.copy(busy = e.busy)

        is WizardEvent.TidyEnded -> if (s.step == Step.TIDYING) {
            when {
                // A stopped run stays on TIDYING and is only unblocked.
                e.stopped -> s.copy(busy = false)
                // The home-screen step is offered only off Fire TV; a Fire TV run goes straight to
                // DONE.
                e.launcherPossible && s.kind != TvKind.FIRE_TV -> s.copy(step = Step.HOME_SCREEN, busy = false)
                else -> s.copy(step = Step.DONE, busy = false)
            }
        } else s

        WizardEvent.HomeScreenDone ->
            if (s.step == Step.HOME_SCREEN && !s.busy) s.copy(step = Step.DONE) else s

        WizardEvent.ToDone -> if (!s.busy) s.copy(step = Step.DONE) else s

        WizardEvent.StartOver -> if (!s.busy) Wizard() else s

        WizardEvent.Back -> back(s)
    }

    private fun back(s: Wizard): Wizard? {
        if (s.busy) return s // never navigate away while a tidy is running
        return when (s.step) {
            Step.WELCOME -> null // nothing further back
            Step.UNSUPPORTED -> Wizard()
            // A fresh Wizard also clears a RESTORE mode and the chosen kind.
            Step.GET_READY -> Wizard()
            Step.CONNECT -> s.copy(step = Step.GET_READY)
            Step.REVIEW -> s.copy(step = Step.CONNECT)
            // Back from a stopped run, or from HOME_SCREEN, ends the flow rather than re-running
            // anything.
            Step.TIDYING, Step.HOME_SCREEN -> s.copy(step = Step.DONE)
            Step.DONE -> Wizard()
        }
    }
}
