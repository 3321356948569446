/*
 * Renders the tidy wizard as one full-screen composable per step. TidyApp crossfades between
 * screens keyed on the wizard's current step and lays an error dialog on top while a problem
 * message is set. Screen maps each step to its screen, passing slices of the shared UiState down
 * and sending every user event back to the view model. State flows only downward from UiState, and
 * changes come only through view-model calls.
 */
package dev.solmedor.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import dev.solmedor.app.R
import dev.solmedor.app.UiState
import dev.solmedor.app.WizardViewModel
import dev.solmedor.app.ui.screens.ConnectScreen
import dev.solmedor.app.ui.screens.DoneScreen
import dev.solmedor.app.ui.screens.GetReadyScreen
import dev.solmedor.app.ui.screens.HomeScreenStep
import dev.solmedor.app.ui.screens.ReviewScreen
import dev.solmedor.app.ui.screens.TidyingScreen
import dev.solmedor.app.ui.screens.UnsupportedScreen
import dev.solmedor.app.ui.screens.WelcomeScreen
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.Step

/** Top-level shell: maps the current [Step] to a full-screen composable. */
@Composable
fun TidyApp(s: UiState, vm: WizardViewModel, onShareLogs: () -> Unit) {
    val step = s.wizard.step
    // The content lambda receives the step being shown, so during a fade the outgoing and incoming
    // screens each render their own step, both reading the same latest UiState.
    AnimatedContent(
        targetState = step,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "step",
    ) { current ->
        Screen(current, s, vm, onShareLogs)
    }
    // The dialog is shown only while problem is non-null. The share-logs button calls only
    // onShareLogs, not dismissProblem.
    s.problem?.let { problem ->
        AlertDialog(
            onDismissRequest = vm::dismissProblem,
            text = { Text(problem) },
            confirmButton = {
                TextButton(onClick = vm::dismissProblem) {
                    Text(stringResource(R.string.problem_back))
                }
            },
            dismissButton = {
                TextButton(onClick = onShareLogs) {
                    Text(stringResource(R.string.problem_share_logs))
                }
            },
        )
    }
}

/**
 * The view model is nullable and every callback uses a safe call, so with null the screens still
 * render but taps do nothing. TidyApp always passes a real one.
 */
@Composable
fun Screen(step: Step, s: UiState, vm: WizardViewModel?, onShareLogs: () -> Unit) {
    when (step) {
        Step.WELCOME -> WelcomeScreen(
            onChoose = { vm?.choose(it) },
            onRestore = { vm?.restoreTapped() },
        )

        Step.UNSUPPORTED -> UnsupportedScreen(onBack = { vm?.back() })

        Step.GET_READY -> GetReadyScreen(s.wizard.kind, s.wizard.mode) { vm?.ready() }

        Step.CONNECT -> ConnectScreen(
            state = s.connect,
            onEvent = { vm?.connect(it) },
            onShareLogs = onShareLogs,
        )

        Step.REVIEW -> ReviewScreen(
            s = s.review,
            onToggleApp = { id -> vm?.toggleApp(id) },
            onToggleGroup = { g, on -> vm?.toggleGroup(g, on) },
            onStart = { vm?.startTidy() },
            onRetryBackup = { vm?.retryBackup() },
            onDone = { vm?.toDone() },
        )

        // Restore from the tidying screen moves to DONE first and then calls restoreEverything.
        Step.TIDYING -> TidyingScreen(
            s = s.tidy,
            onRestore = { vm?.toDone(); vm?.restoreEverything() },
            onContinue = { vm?.toDone() },
            onShareLogs = onShareLogs,
        )

        // The disabled count comes from the tidy state, not the home state, so these screens show
        // the tally from the tidying step.
        Step.HOME_SCREEN -> HomeScreenStep(
            s = s.home,
            disabledCount = s.tidy.disabledCount,
            onToggle = { id -> vm?.toggleDock(id) },
            onInstall = { vm?.installHome() },
            onSkip = { vm?.skipHome() },
            onAction = { action, checked -> vm?.homeAction(action, checked) },
            onContinue = { vm?.homeContinue() },
            onShareLogs = onShareLogs,
        )

        Step.DONE -> DoneScreen(
            tv = s.tv,
            done = s.done,
            disabledCount = s.tidy.disabledCount,
            restoreMode = s.wizard.mode == Mode.RESTORE,
            labels = s.labels,
            onRestoreAll = { vm?.restoreEverything() },
            onTurnOffDebugging = { vm?.checkDebuggingOff() },
            onShareLogs = onShareLogs,
            onStartOver = { vm?.startOver() },
        )
    }
}
