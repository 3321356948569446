/*
 * Three Compose start screens, each a stateless layout inside ScreenFrame that reports user
 * actions only through the callbacks it is given. WelcomeScreen turns its four choice buttons into
 * a TvKind for onChoose and offers a separate path to onRestore. UnsupportedScreen offers only a
 * way back through onBack. GetReadyScreen picks its setup steps from kind and its title from mode,
 * then calls onReady. Moving between screens is left to the caller.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.ChoiceButton
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.NumberedStep
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.TvKind

@Composable
fun WelcomeScreen(onChoose: (TvKind) -> Unit, onRestore: () -> Unit) {
    ScreenFrame(
        top = {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // The restore link sits in the frame's top slot, aligned to the end, so it stays
                // apart from the choice list and goes to onRestore rather than onChoose.
                TextLink("↻  Restore a TV", onClick = onRestore)
            }
        },
    ) {
        HeroMascot()
        Bubble("Hi! What TV do you have?")
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Each button passes exactly one TvKind, and the screen does no checking of its own,
            // so NOT_SURE is handed on just like the others.
            ChoiceButton("Android TV / Google TV", "Sony, TCL, Philips, Hisense, Xiaomi, Chromecast…", Tidy.blue) { onChoose(TvKind.ANDROID_TV) }
            ChoiceButton("Amazon Fire TV", "Clean-up only", Tidy.orange) { onChoose(TvKind.FIRE_TV) }
            ChoiceButton("Samsung or LG", null, Tidy.purple) { onChoose(TvKind.SAMSUNG_LG) }
            ChoiceButton("Not sure", "We'll check once connected", Tidy.grey, Tidy.ink) { onChoose(TvKind.NOT_SURE) }
        }
        Body("Free and open source. solmedor turns apps off, never deletes them, and saves a backup first so you can undo everything.")
    }
}

@Composable
fun UnsupportedScreen(onBack: () -> Unit) {
    // The Back button sits in the frame's bottom slot and is this screen's only action.
    ScreenFrame(bottom = { BigButton("Back", onClick = onBack, color = Tidy.blue) }) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                HeroMascot(worried = true)
                Title("Samsung and LG TVs can't be tidied")
                Body("They don't run Android, so solmedor can't turn their apps off. Nothing on your TV was changed.")
            }
        }
    }
}

@Composable
fun GetReadyScreen(kind: TvKind?, mode: Mode, onReady: () -> Unit) {
    // Only FIRE_TV gets the Fire TV steps. ANDROID_TV, NOT_SURE, SAMSUNG_LG and a null kind all
    // fall to the Android TV branch below.
    val isFire = kind == TvKind.FIRE_TV
    ScreenFrame(bottom = { BigButton("My TV is ready", onClick = onReady) }) {
        // Any mode other than RESTORE gets the first-time setup title.
        Title(if (mode == Mode.RESTORE) "Let's reconnect to your TV" else "Get your TV ready")
        Body("This takes about a minute and is only needed once. Keep your phone on the same Wi-Fi as the TV.")
        Outline {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                if (isFire) {
                    NumberedStep(1, "Turn on developer options", "Settings › My Fire TV › About. Select your Fire TV's name 7 times until it says you're a developer.")
                    NumberedStep(2, "Turn on ADB debugging", "Settings › My Fire TV › Developer options › ADB debugging: On.")
                    NumberedStep(3, "Keep the TV on", "When your TV asks \"Allow USB debugging?\", tick Always allow, then press Allow.")
                } else {
                    NumberedStep(1, "Turn on developer options", "Settings › System › About. Select Android TV OS build 7 times until it says you're a developer.")
                    NumberedStep(2, "Turn on debugging", "Settings › System › Developer options. Turn on USB debugging, and Network debugging if you see it.")
                    NumberedStep(3, "Keep the TV on", "When your TV asks \"Allow debugging?\", tick Always allow, then press Allow.")
                }
            }
        }
        Note("Using a stick powered from the TV's USB port? Plug it into its wall adapter for now, so it doesn't switch off halfway.")
        // The wireless-debugging hint is shown only in the non-Fire case, so it always appears
        // next to the Android TV steps.
        if (!isFire) Body("Only see Wireless debugging? That works too: solmedor will ask for the code your TV shows.", color = Tidy.muted)
    }
}
