package dev.solmedor.core.ops

import java.io.IOException

/** The connection to the TV was lost. */
class TvConnectionLost(message: String, cause: Throwable? = null) : IOException(message, cause)
