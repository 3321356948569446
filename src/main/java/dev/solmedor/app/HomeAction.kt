package dev.solmedor.app

/** What a [HomeState.Problem] offers to do next. */
enum class HomeAction { REPLACE_COPY, TURN_OFF_SETUP_APP, RETRY }
