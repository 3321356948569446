/*
 * Compose screens for the last stages of the flow: a setup-in-progress block, the finished screen,
 * the live tidying list and the home screen offer. Each screen only reads the state object it is
 * given and reports taps through its callbacks, so the caller owns every change. TidyingScreen
 * builds each row from the `order` entry and its matching `results` entry, looked up by package
 * name. DoneScreen filters `records` down to finished ones and names them through `labels` or
 * `AppLabels`. The only state kept here is the Problem screen's checkbox, which its action button
 * reads when tapped.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.solmedor.app.DebugCheck
import dev.solmedor.app.DoneState
import dev.solmedor.app.HomeAction
import dev.solmedor.app.HomeState
import dev.solmedor.app.RestoreUi
import dev.solmedor.app.TidyState
import dev.solmedor.app.TvSummary
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Mascot
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.NumberedStep
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ProgressBar
import dev.solmedor.app.ui.SafetyBanner
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.ops.Finisher
import dev.solmedor.core.ops.Op
import dev.solmedor.core.ops.Phase
import dev.solmedor.core.ops.PkgResult

// Standalone progress indicator slot.
internal val loadingSpinner: @Composable () -> Unit = { Spinner(size = 26.dp) }

// ════════════════════════════════════════════════════════════════════════════
// Setting up · Done
// ════════════════════════════════════════════════════════════════════════════

@Composable
fun ColumnScope.settingUpContent() {
    // As a ColumnScope extension it adds its items straight into the caller's column rather than
    // making its own layout, with the spinner placed in the bubble's leading slot.
    HeroMascot()
    Bubble(
        leading = { Spinner(size = 26.dp) },
        text = "Setting up your new home screen…",
    )
    Body("This takes about 30 seconds. Please don't press buttons on the remote.")
}

/**
 * DoneScreen shows this block only when `done.newHome` is true, placing it after the restore or
 * all-done header and before the change list.
 */
@Composable
fun ColumnScope.homeScreenContent() {
    HeroMascot()
    Bubble(
        text = "New home screen is on",
        color = Tidy.greenSoft,
        textColor = Tidy.greenInk,
        leading = { Check(Tidy.green, size = 30.dp) },
    )
    Body("Press Home on your remote to see it.")
}

/**
 * Both branches draw RestoreCard exactly once: at the top in restore mode, or last in normal mode.
 * The change list, the debugging card and the bottom links appear in both modes.
 */
@Composable
fun DoneScreen(
    tv: TvSummary?,
    done: DoneState,
    disabledCount: Int,
    restoreMode: Boolean,
    labels: Map<String, String>,
    onRestoreAll: () -> Unit,
    onTurnOffDebugging: () -> Unit,
    onShareLogs: () -> Unit,
    onStartOver: () -> Unit,
) {
    ScreenFrame(
        bottom = {
            TextLink("Share logs", onShareLogs)
            TextLink("Start over", onStartOver)
        },
    ) {
        // A restore run comes here to undo, so Restore everything leads.
        if (restoreMode) {
            // A null `tv` falls back to the words "your TV".
            Title("Put ${tv?.title ?: "your TV"} back the way it was")
            RestoreCard(done.restore, onRestoreAll)
        } else {
            HeroMascot()
            Bubble("All done!", color = Tidy.greenSoft, textColor = Tidy.greenInk)
            // The count is shown as given, so zero reads "0 apps turned off".
            SafetyBanner("$disabledCount apps turned off")
            // With no `freedMb` value the memory line is left out entirely.
            done.freedMb?.let { Body("About $it MB of memory freed.") }
        }
        if (done.newHome) homeScreenContent()
        // Only records in phase DONE are listed. Each name comes from `labels` by full target.
        // Otherwise AppLabels gets the part before the first '/', so "com.x/.Main" is looked up as
        // "com.x", and a target with no '/' is passed whole.
        val changes = done.records.filter { it.phase == Phase.DONE }
        // When nothing finished, the whole card is left out rather than shown empty.
        if (changes.isNotEmpty()) Outline {
            Text("What solmedor changed", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
            for (r in changes) {
                Text(
                    "${doneVerb(r.op)} ${labels[r.target] ?: AppLabels.label(r.target.substringBefore('/'))}",
                    color = Tidy.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Outline {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Turn debugging off again", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
                // Steps are numbered from 1 because the index is zero-based.
                Finisher.TURN_OFF_STEPS.forEachIndexed { i, step -> NumberedStep(i + 1, step) }
                // The button is disabled only while a check runs. In UNKNOWN, STILL_ON and OFF it
                // stays enabled, so the user can check again after following the steps.
                BigButton("Check it's off", onTurnOffDebugging, enabled = done.debugging != DebugCheck.CHECKING)
                when (done.debugging) {
                    // Before any check has run, nothing is shown under the button.
                    DebugCheck.UNKNOWN -> Unit
                    DebugCheck.CHECKING -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Spinner(); Spacer(Modifier.width(10.dp)); Body("Checking…")
                    }
                    DebugCheck.STILL_ON -> Note("Debugging is still on. Follow the steps above, then check again.")
                    DebugCheck.OFF -> Note("Debugging is off. Your TV is closed again.", color = Tidy.greenSoft, textColor = Tidy.greenInk)
                }
            }
        }
        // In normal mode the restore option comes after the debugging card. Restore mode already
        // drew it under the title.
        if (!restoreMode) RestoreCard(done.restore, onRestoreAll)
    }
}

/**
 * The button is disabled while a restore is Running, so a second restore can't start on top of it.
 * A Finished result shows its message in green when `ok` and in red otherwise.
 */
@Composable
private fun RestoreCard(restore: RestoreUi, onRestoreAll: () -> Unit) {
    Outline {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Body("Changed your mind? Restore everything turns every app back on and puts your old home screen back.")
            BigButton("↻  Restore everything", onRestoreAll, color = Tidy.green, enabled = restore !is RestoreUi.Running)
            when (restore) {
                RestoreUi.Idle -> Unit
                is RestoreUi.Running -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count comes from the Running state, so the text updates as that state is
                    // replaced with higher counts.
                    Spinner(); Spacer(Modifier.width(10.dp)); Body("Restoring… ${restore.count} apps back on")
                }
                is RestoreUi.Finished ->
                    if (restore.ok) Note(restore.message, color = Tidy.greenSoft, textColor = Tidy.greenInk)
                    else Note(restore.message, color = Tidy.redSoft, textColor = Tidy.red)
            }
        }
    }
}

/**
 * This is a when expression with no else, so it must name every Op. A new Op won't compile until
 * it gets a verb here. Each verb comes before the app label, which is why SETTING ends in a colon:
 * "Setting put back: <label>".
 */
private fun doneVerb(op: Op): String = when (op) {
    Op.DISABLE -> "Turned off"
    Op.ENABLE -> "Turned back on"
    Op.INSTALL -> "Installed"
    Op.UNINSTALL -> "Removed"
    Op.SET_HOME -> "Home screen set to"
    Op.SETTING -> "Setting put back:"
}

@Composable
fun TidyingScreen(
    s: TidyState,
    onRestore: () -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
) {
    // `stopped` selects the stop layout and bottom actions, and the `!!` on stopReason below
    // relies on this check.
    val stopped = s.stopReason != null
    ScreenFrame(
        body = {
            if (stopped) {
                HeroMascot(worried = true)
                Title("solmedor stopped to be safe")
                Note(s.stopReason!!)
                Body(
                    "Your TV is fine. ${s.disabledCount} apps were turned off before it stopped; " +
                        "Restore everything turns them back on.",
                )
            } else {
                // While `saving` is set, the bubble swaps to the save message and the warning
                // below is shown too.
                Bubble(if (s.saving) "Letting your TV save…" else "Tidying up…") {
                    Mascot(44.dp)
                }
                // Progress is results so far over apps planned: 3 results of 12 gives 0.25. An
                // empty order shows 0 instead of dividing zero by zero.
                ProgressBar(
                    if (s.order.isEmpty()) 0f else (s.results.size / s.order.size.toFloat()),
                    color = Tidy.green,
                )
                if (s.reconnecting) {
                    Note(
                        "Wi-Fi dropped. Reconnecting and carrying on where it left off…",
                        color = Tidy.blueSoft,
                        textColor = Tidy.ink,
                    )
                }
                if (s.saving) {
                    Body("Android saves these changes a few seconds later. Please don't turn the TV off yet.")
                }
            }
            Outline {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows follow `order`, not `results`, so an app with no result yet still gets
                    // a row.
                    for (c in s.order) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppIcon(c.pkg, c.label, size = 34.dp)
                            Spacer(Modifier.width(12.dp))
                            Text(
                                c.label,
                                modifier = Modifier.weight(1f),
                                color = Tidy.ink,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // The spinner is offered only while the run is live. After a stop or
                            // finish, apps with no result read "not touched" instead of spinning.
                            Status(s.results[c.pkg], running = !stopped && !s.finished)
                        }
                    }
                }
            }
        },
        bottom = if (stopped) {
            {
                BigButton("↻  Restore everything", onRestore, color = Tidy.green)
                TextLink("Keep what was done and continue", onContinue)
                TextLink("Share logs", onShareLogs)
            }
        } else {
            // During a run the frame gets no bottom actions, so restore and continue only appear
            // after a stop.
            null
        },
    )
}

/**
 * A null result means the app has not been handled yet. Each kind of result maps to a fixed glyph
 * or short label.
 */
@Composable
private fun Status(result: PkgResult?, running: Boolean) {
    when (result) {
        is PkgResult.Disabled -> Check(Tidy.green, size = 26.dp)
        is PkgResult.AlreadyOff -> Small("already off")
        is PkgResult.NotInstalled -> Small("not on this TV")
        is PkgResult.Skipped -> Small("kept on")
        is PkgResult.Failed -> Small("didn't turn off", color = Tidy.red)
        // A row with no result shows a spinner only while `running`, and "not touched" once the
        // run is over.
        null -> if (running) Spinner(20.dp, color = Tidy.line) else Small("not touched")
    }
}

@Composable
private fun Small(text: String, color: Color = Tidy.muted) {
    Text(
        text,
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Each HomeState kind gets its own ScreenFrame. Offer reports chip taps by package name through
 * onToggle, and Problem sends its chosen HomeAction and the checkbox value through onAction.
 */
@Composable
fun HomeScreenStep(
    s: HomeState,
    disabledCount: Int,
    onToggle: (String) -> Unit,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onAction: (HomeAction, Boolean) -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
) {
    when (s) {
        is HomeState.Running -> ScreenFrame(
            body = {
                Bubble("Getting a cleaner home screen…") {
                    Mascot(44.dp)
                }
                Body("A tiny, calm home screen (37 KB). Nothing else changes.")
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Spinner(28.dp, color = Tidy.line)
                }
            },
        )

        is HomeState.Offer -> ScreenFrame(
            body = {
                SafetyBanner("$disabledCount apps turned off")
                Title("Get a cleaner home screen?")
                Body(
                    "A tiny home screen (37 KB) that shows just your apps: no ads, no " +
                        "rows of suggestions. Your old one comes back with Restore.",
                )
                if (s.options.isNotEmpty()) {
                    // When there are no options, the app card is left out and only the offer text
                    // and buttons remain.
                    Outline {
                        Text(
                            "Apps on your home screen",
                            color = Tidy.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            for (o in s.options) {
                                // A chip shows as chosen when its package is in `s.chosen`.
                                // Tapping only reports the package, so the chip changes only once
                                // the caller passes a new state.
                                AppChipLayout(
                                    o.pkg,
                                    o.label,
                                    o.pkg in s.chosen,
                                    { onToggle(o.pkg) },
                                )
                            }
                        }
                    }
                }
            },
            bottom = {
                BigButton("Get the cleaner home screen", onInstall)
                TextLink("No thanks, keep my home screen", onSkip)
            },
        )

        is HomeState.Installed -> ScreenFrame(
            body = {
                HeroMascot(worried = false)
                Title("Your home screen now shows just your apps.")
                Body(
                    "Want it gone later? Any file manager or Settings → Apps can " +
                        "remove solmedor Home. Your regular home screen returns then.",
                )
            },
            bottom = { BigButton("Continue", onContinue) },
        )

        is HomeState.Problem -> {
            // Shared by the checkbox in the content and the action button below.
            var confirmed by rememberSaveable { mutableStateOf(false) }
            // `confirmed` is saved with rememberSaveable, so it survives recreation. Only the
            // checkbox below changes it, and only the TURN_OFF_SETUP_APP button reads it.
            ScreenFrame(
                body = {
                    HeroMascot(s.worried)
                    Title(if (s.worried) "Something needs a look" else "Home screen not changed")
                    Body(s.message)
                    if (s.action == HomeAction.TURN_OFF_SETUP_APP) {
                        // The cable checkbox appears only for the setup-app action, the one action
                        // that forwards its value.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(confirmed, onCheckedChange = { confirmed = it })
                            Text(
                                "My TV is plugged in with a network cable",
                                color = Tidy.ink,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                    if (s.rescue.isNotEmpty()) {
                        // Rescue commands are listed one per line and only when there are any.
                        Outline {
                            Text(
                                "If the TV looks wrong, these commands put it back (from a computer):",
                                color = Tidy.muted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            for (cmd in s.rescue) {
                                Text(
                                    cmd,
                                    color = Tidy.ink,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                },
                bottom = {
                    when (s.action) {
                        // Each button sends its own action. REPLACE_COPY and RETRY always send
                        // false, because the checkbox means nothing for them.
                        HomeAction.REPLACE_COPY -> BigButton("Replace it", { onAction(HomeAction.REPLACE_COPY, false) })
                        HomeAction.RETRY -> BigButton("Try again", { onAction(HomeAction.RETRY, false) })
                        HomeAction.TURN_OFF_SETUP_APP -> {
                            // The button is never disabled, so an unchecked box is still sent as
                            // false and the caller decides what to do with it.
                            BigButton(
                                "Turn off the setup app and try again",
                                { onAction(HomeAction.TURN_OFF_SETUP_APP, confirmed) },
                            )
                        }
                        // With no action there is no button, and the link below reads "Continue"
                        // instead of offering to skip.
                        null -> Unit
                    }
                    TextLink(
                        if (s.action == null) "Continue" else "Skip, keep my home screen",
                        onContinue,
                    )
                    if (s.worried) {
                        // Log sharing is offered only for worried problems, not for a plain "not
                        // changed" result.
                        TextLink("Share logs", onShareLogs)
                    }
                },
            )
        }
    }
}
