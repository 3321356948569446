package dev.solmedor.core.flow

/** The whole wizard UI state, as one plain value. */
data class Wizard(
    val step: Step = Step.WELCOME,
    /** What kind of TV we found — chosen up front, confirmed once connected. */
    val kind: TvKind? = null,
    val mode: Mode = Mode.CLEAN,
    /** True while a tidy is running — blocks BACK, restore and start-over. */
    val busy: Boolean = false,
)
