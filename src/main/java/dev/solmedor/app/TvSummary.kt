package dev.solmedor.app

/** The connected TV's name and vitals. */
data class TvSummary(
    val title: String,
    val model: String,
    val host: String,
    val serial: String,
    val sdk: Int,
    val release: String,
)
