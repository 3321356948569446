package dev.solmedor.app

import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.Wizard

/** The one shape the whole wizard renders. */
data class UiState(
    val wizard: Wizard = Wizard(),
    /** The connecting screen's progress. */
    val connect: ConnectState = ConnectState.Scanning(),
    val tv: TvSummary? = null,
    /** The review screen's state. */
    val review: ReviewState = ReviewState(),
    /** The live "gone" board. */
    val tidy: TidyState = TidyState(),
    /** The home screen's card. */
    val home: HomeState = HomeState.Offer(),
    /** The done screen's state. */
    val done: DoneState = DoneState(),
    /** A one-line problem to show on the current screen; null = none. */
    val problem: String? = null,
    /** UI labels by key. */
    val labels: Map<String, String> = emptyMap(),
)
