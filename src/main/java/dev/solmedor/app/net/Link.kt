/*
 * Pairs an Attempt with an optional TvShell and optional message.
 */
package dev.solmedor.app.net

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.ops.TvShell

data class Link(val attempt: Attempt, val shell: TvShell? = null, val message: String? = null)
