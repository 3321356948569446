package dev.solmedor.core.flow

/** The two modes. */
enum class Mode { CLEAN, RESTORE }
