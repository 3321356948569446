package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.Tidy

// Standalone progress indicator slot.
internal val loadingSpinner: @Composable () -> Unit = { Spinner(size = 26.dp) }

// ════════════════════════════════════════════════════════════════════════════
// Setting up · Done
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun ColumnScope.settingUpContent() {
    HeroMascot()
    // Same 26.dp spinner as loadingSpinner, so both progress indicators match.
    Bubble(
        body = { Spinner(size = 26.dp) },
        text = "Setting up your new home screen…",
    )
    Body("This takes about 30 seconds. Please don't press buttons on the remote.")
}

/**
 * Both screens extend ColumnScope, so they must be called inside a Column, which stacks mascot,
 * bubble and body in call order.
 */
@Composable
fun ColumnScope.homeScreenContent() {
    HeroMascot()
    // Green colors mark the done state; the setup bubble keeps the defaults.
    Bubble(
        text = "New home screen is on",
        background = Tidy.greenSoft,
        textColor = Tidy.greenInk,
        body = { Check(Tidy.green, size = 30.dp) },
    )
    Body("Press Home on your remote to see it.")
}
