package dev.solmedor.app

/** Where the debug check stands. */
enum class DebugCheck { UNKNOWN, CHECKING, STILL_ON, OFF }
