/*
 * Draws the Compose UI for connecting to a TV: one entry point switches on the incoming
 * ConnectState and draws the matching screen. User actions leave only as ConnectEvents through
 * onEvent, or through onShareLogs on the failure screen. The screen never moves itself between
 * states; the caller has to pass a new state. The only state held here is typed text and a show-IP
 * toggle, kept with rememberSaveable. Three unhappy states share the Help layout, Scanning and
 * NothingFound share IpField, and Pairing draws its code entry with CodeBoxes.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Check
import dev.solmedor.app.ui.HeroMascot
import dev.solmedor.app.ui.Mascot
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.NumberedStep
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Spinner
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.TvCard
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv

/**
 * The connect flow: one screen per [ConnectState], reporting what the user does as [ConnectEvent]s.
 */
@Composable
fun ConnectScreen(state: ConnectState, onEvent: (ConnectEvent) -> Unit, onShareLogs: () -> Unit) {
    // Every screen the flow can show is chosen here. Screens that carry a TV read its title and
    // subtitle from the FoundTv inside the state.
    when (state) {
        is ConnectState.Scanning ->
            Scanning(state, onEvent)
        is ConnectState.Connecting ->
            Waiting(state.tv, "Connecting to ${state.tv.title}…")
        is ConnectState.PressAllow ->
            PressAllow(state, onEvent)
        is ConnectState.Connected -> ScreenFrame {
            HeroMascot()
            // Connected has no buttons or links, only a spinner on a green bubble, so the user
            // waits here until the caller supplies the next state.
            Bubble("Found your TV!", color = Tidy.greenSoft, textColor = Tidy.greenInk) {
                Spinner(26.dp, Color.White)
            }
            TvCard(title = state.tv.title, subtitle = state.tv.subtitle)
        }
        is ConnectState.Pairing ->
            Pairing(state, onEvent)
        is ConnectState.NothingFound ->
            NothingFound(state, onEvent)
        is ConnectState.TurnOnDebugging -> Help(
            title = "Turn on Network debugging",
            intro = "${state.tv.title} answered, but debugging over the network is off.",
            steps = listOf(
                "On the TV: Settings › System › Developer options.",
                "Turn on Network debugging (some TVs call it ADB over network). Only see Wireless debugging? Turn that on instead.",
                "Come back and tap Try again.",
            ),
            onEvent = onEvent,
        )
        is ConnectState.Unreachable -> Help(
            title = "Can't reach ${state.tv.host}",
            intro = "Nothing answered at that address.",
            steps = listOf(
                "Check the TV is on (not asleep) and connected to Wi-Fi.",
                "Check your phone is on the same Wi-Fi, not mobile data or a guest network.",
                "Find the TV's address in Settings › Network & Internet › your Wi-Fi name.",
            ),
            onEvent = onEvent,
        )
        is ConnectState.Denied -> Help(
            title = "Your TV said no",
            intro = "Someone pressed Deny on the TV, or the prompt was closed.",
            steps = listOf(
                "Tap Try again.",
                "On the TV, tick Always allow from this computer, then press Allow.",
            ),
            onEvent = onEvent,
        )
        is ConnectState.Failed -> ScreenFrame(
            bottom = {
                BigButton(ctaLabel = "Try again", onClick = { onEvent(ConnectEvent.Retry) })
                TextLink("Share logs", onShareLogs)
            },
        ) {
            // Failed is the only branch that offers Share logs. It shows state.message as given,
            // and its link sends Back, while the bottom button sends Retry.
            HeroMascot(worried = true)
            Title("That didn't work")
            Body(state.message)
            TextLink("Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        }
    }
}

// ---- discovery ---------------------------------------------------------------------------------

@Composable
private fun Scanning(scanning: ConnectState.Scanning, onEvent: (ConnectEvent) -> Unit) {
    // The manual IP field starts hidden and stays open once tapped. Being saveable, it survives
    // activity recreation, but it starts hidden again whenever Scanning leaves and re-enters
    // composition.
    var showIp by rememberSaveable { mutableStateOf(false) }
    ScreenFrame(
        bottom = {
            if (scanning.done) TextLink("Search again", onClick = { onEvent(ConnectEvent.StartScan) })
        },
    ) {
        HeroMascot()
        Bubble(
            text = when {
                // The order of cases matters: a searched-for name wins even when TVs are already
                // listed. With lookingFor = "Living room" and two found TVs, the bubble still
                // reads "Looking for Living room…". With no name and an empty list it is the
                // generic text; otherwise the user is asked to tap a TV.
                scanning.lookingFor != null -> "Looking for ${scanning.lookingFor}…"
                scanning.found.isEmpty() -> "Looking for your TV…"
                else -> "Tap your TV"
            },
        ) { if (!scanning.done) Spinner(26.dp) }

        // A TV that was known before is being searched for again.
        if (scanning.lookingFor != null) {
            Body("Your TV may have a new address. solmedor is finding it again.")
        }

        // Each found TV becomes a tappable card that sends Pick with that FoundTv.
        scanning.found.forEach { tv ->
            TvCard(title = tv.title, subtitle = tv.subtitle, onClick = { onEvent(ConnectEvent.Pick(tv)) })
        }

        // Manual IP entry is offered once the scan has finished or found something.
        if (scanning.done || scanning.found.isNotEmpty()) {
            // Scanning always passes badIp = false, so the "doesn't look like" hint and error
            // colour only appear on the NothingFound screen, which passes its state's flag.
            if (showIp) IpField(badIp = false, onEvent = onEvent)
            else TextLink("My TV isn't here? Type its IP address", onClick = { showIp = true })
        }
    }
}

@Composable
private fun NothingFound(found: ConnectState.NothingFound, onEvent: (ConnectEvent) -> Unit) {
    // Unlike Scanning, this screen shows the IP field straight away and always offers Search
    // again, since nothing was found to tap.
    ScreenFrame(
        bottom = { TextLink("Search again", onClick = { onEvent(ConnectEvent.StartScan) }) },
    ) {
        HeroMascot(worried = true)
        Title("No TV found yet")
        Body("Type your TV's IP address. You'll find it on the TV in Settings › Network & Internet › your Wi-Fi name.")
        IpField(badIp = found.badIp, onEvent = onEvent)
        Outline { TipTidy() }
    }
}

@Composable
private fun IpField(badIp: Boolean, onEvent: (ConnectEvent) -> Unit) {
    // The typed address lives inside IpField, so the field on Scanning and the one on NothingFound
    // keep separate text; moving from one state to the other starts with an empty field.
    var ip by rememberSaveable { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = ip,
            onValueChange = { ip = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = MaterialTheme.typography.titleLarge,
            label = { KeyLabel("IP address") },
            supportingText = if (badIp) ({ KeyLabel("That doesn't look like 192.168.1.5") }) else null,
            isError = badIp,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(onGo = { onEvent(ConnectEvent.TypedIp(ip)) }),
            singleLine = true,
        )
        val plausibleIp = ip.count { it == '.' } == 3
        BigButton(
            ctaLabel = "Connect",
            onClick = { onEvent(ConnectEvent.TypedIp(ip)) },
            enabled = plausibleIp,
        )
    }
}

@Composable
private fun Waiting(tv: FoundTv, text: String) {
    // Used for Connecting. It has no button or link, so this screen offers no way out; leaving
    // depends on the next state.
    ScreenFrame {
        HeroMascot()
        Bubble(text) { Spinner(26.dp) }
        TvCard(title = tv.title, subtitle = tv.subtitle)
    }
}

// ---- pressing Allow ----------------------------------------------------------------------------

@Composable
private fun PressAllow(allow: ConnectState.PressAllow, onEvent: (ConnectEvent) -> Unit) {
    // When canRetry is set, both the Try again button and the no-answer note appear. Without it
    // the only action is Back.
    ScreenFrame(
        bottom = {
            if (allow.canRetry) BigButton("Try again", onClick = { onEvent(ConnectEvent.Retry) })
            TextLink("Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        HeroMascot()
        Bubble("Press Allow on your TV") {
            Text(
                text = "⌛",
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // The drawn prompt shows the user which box to tick and which button to press on the TV.
        AllowDialogPicture()

        Body(
            "Tick \"Always allow from this computer\" first, so your TV never asks again. " +
                "solmedor carries on by itself once you press Allow.",
        )
        if (allow.canRetry) {
            Note("No answer yet. Is the prompt showing on the TV? If it went away, tap Try again.")
        }
    }
}

/**
 * A picture of the TV's USB debugging prompt, with "Always allow" ticked and Allow highlighted.
 */
@Composable
private fun AllowDialogPicture() {
    // The prompt is built from composables rather than an image, so its text and colours follow
    // the theme and Tidy values.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Tidy.ink)
            .padding(18.dp)
            // Screen readers hear one description of the whole picture.
            .semantics { contentDescription = "The TV shows: Allow USB debugging? with Always allow and Allow" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Allow USB debugging?",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A small blue rounded square with a white check stands for the ticked "Always allow"
            // box.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Tidy.blue),
                contentAlignment = Alignment.Center,
            ) { Check(color = Color.White, size = 16.dp) }
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Always allow from this computer",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // CANCEL is drawn as a plain muted label so that ALLOW, on a yellow chip, reads as the
            // button to press.
            Text(
                text = "CANCEL",
                color = Color(0xFFB8C2E0),
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(10.dp),
            )
            Text(
                text = "ALLOW",
                color = Tidy.ink,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Tidy.yellow)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

// ---- pairing -----------------------------------------------------------------------------------

@Composable
private fun Pairing(pairing: ConnectState.Pairing, onEvent: (ConnectEvent) -> Unit) {
    // Code and port are saveable so typed digits survive recreation. They reset when Pairing
    // leaves composition.
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // The lambda reads code and port when it is invoked, not when it is created. A blank port
    // gives null through toIntOrNull, and "37015" gives 37015.
    val submit = { onEvent(ConnectEvent.SubmitCode(code, port.toIntOrNull())) }

    // Connect needs exactly six digits and no pairing in progress. While busy the button is
    // disabled and its label changes to "Connecting…".
    ScreenFrame(
        bottom = {
            BigButton(
                ctaLabel = if (pairing.busy) "Connecting…" else "Connect",
                onClick = submit,
                enabled = !pairing.busy && code.length == 6,
            )
            TextLink("Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        TvCard(title = pairing.tv.title, subtitle = pairing.tv.subtitle)
        Title("Enter the code shown on your TV", align = TextAlign.Center)
        Body(
            "On the TV: Developer options › Wireless debugging › Pair device with pairing code.",
            align = TextAlign.Center,
        )

        // A real text field, drawn as six boxes.
        CodeBoxes(code = code, onChange = { code = it })

        // The port field appears only when the TV has no known pairing port. If it has one, port
        // stays "" and submit sends null.
        if (pairing.tv.pairPort == null) {
            // Digits only, at most five, enough for any port number up to 65535.
            OutlinedTextField(
                value = port,
                onValueChange = { port = it.filter(Char::isDigit).take(5) },
                modifier = Modifier.fillMaxWidth(),
                label = { KeyLabel("Pairing port") },
                supportingText = {
                    KeyLabel("Shown next to the code on the TV. Leave blank if you don't see one.")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
        }

        // A non-null error from the state shows as a red note; null shows nothing.
        pairing.error?.let { Note(it, color = Tidy.redSoft, textColor = Tidy.red) }
        // While busy, a spinner row appears under the fields alongside the disabled button.
        if (pairing.busy) Row(verticalAlignment = Alignment.CenterVertically) {
            Spinner(); Spacer(Modifier.width(10.dp)); Body("Pairing…")
        }
    }
}

@Composable
private fun CodeBoxes(code: String, onChange: (String) -> Unit) {
    // Input keeps only digits and is capped at six. The decorationBox ignores the inner text field
    // it is given, so no raw text or cursor is drawn, and the six boxes show the value instead.
    // The NumberPassword keyboard type asks for a digit keypad.
    BasicTextField(
        value = code,
        onValueChange = { onChange(it.filter(Char::isDigit).take(6)) },
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Pairing code, 6 digits" },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Box i shows the i-th digit or a dash. The box whose index equals code.length
                // gets the blue border and marks where the next digit goes: with code "12", box 2
                // (the third) is blue. Once all six digits are in, no box is highlighted.
                repeat(6) { index ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(58.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .border(2.dp, if (index == code.length) Tidy.blue else Tidy.line, RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = code.getOrNull(index)?.toString() ?: "–",
                            color = if (index < code.length) Tidy.ink else Tidy.line,
                            style = MaterialTheme.typography.headlineMedium,
                        )
                    }
                }
            }
        },
    )
}

// ---- unhappy ends ------------------------------------------------------------------------------

@Composable
private fun Help(title: String, intro: String, steps: List<String>, onEvent: (ConnectEvent) -> Unit) {
    // Shared by TurnOnDebugging, Unreachable and Denied. Every use gets both Retry and Back, so it
    // differs only in its title, intro and steps.
    ScreenFrame(
        bottom = {
            BigButton("Try again", onClick = { onEvent(ConnectEvent.Retry) })
            TextLink("Pick another TV", onClick = { onEvent(ConnectEvent.Back) })
        },
    ) {
        HeroMascot(worried = true)
        Title(title)
        Body(intro)
        Outline {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Steps are numbered from 1, so the first string in the list is shown as step 1.
                steps.forEachIndexed { i, step -> NumberedStep(i + 1, step) }
            }
        }
    }
}

// The small label inside and under a text field.
@Composable
private fun KeyLabel(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium)
}

// A tip from the mascot on where the TV shows its address.
@Composable
private fun TipTidy() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The mascot sits beside the tip text, which is drawn in Tidy.muted to stay quieter than
        // the instructions above it.
        Mascot(40.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            "Tip: the address is four numbers with dots, like 192.168.1.5.",
            color = Tidy.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
