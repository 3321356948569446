/*
 * Shows the review step where the user picks which TV apps to turn off, once a backup exists.
 * ReviewScreen reads one ReviewState and shows nothing pickable until the backup is saved. It then
 * either explains that there is no tested list, or lays out one card per Group with that group's
 * candidates, followed by the kept-apps card. Every tap goes up through the callbacks, and the
 * screen keeps no selection of its own, so changes show only when a new ReviewState arrives.
 */
package dev.solmedor.app.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.solmedor.app.BackupStatus
import dev.solmedor.app.ReviewState
import dev.solmedor.app.ui.AppIcon
import dev.solmedor.app.ui.Badge
import dev.solmedor.app.ui.BigButton
import dev.solmedor.app.ui.Body
import dev.solmedor.app.ui.Bubble
import dev.solmedor.app.ui.Note
import dev.solmedor.app.ui.Outline
import dev.solmedor.app.ui.ScreenFrame
import dev.solmedor.app.ui.Tidy
import dev.solmedor.app.ui.TextLink
import dev.solmedor.app.ui.Title
import dev.solmedor.app.ui.Toggle
import dev.solmedor.core.lists.Candidate
import dev.solmedor.core.lists.Group

@Composable
fun ReviewScreen(
    s: ReviewState,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
    onStart: () -> Unit,
    onRetryBackup: () -> Unit,
    onDone: () -> Unit,
) {
    // Counts the whole selected set, not only candidates shown on screen; 1 gives "Turn off 1
    // app", 3 gives "Turn off 3 apps".
    val pickedCount = s.selected.size
    // Without a list the button is Finish and calls onDone. Otherwise it stays disabled until the
    // backup is Saved and at least one app is picked, so onStart can't run without a backup.
    ScreenFrame(
        bottom = {
            if (s.noList) BigButton("Finish", color = Tidy.blue, onClick = onDone)
            else BigButton(
                ctaLabel = if (pickedCount == 0) "Pick apps to turn off"
                else "Turn off $pickedCount app${if (pickedCount == 1) "" else "s"}",
                color = Tidy.green,
                enabled = s.backup == BackupStatus.Saved && pickedCount > 0,
                onClick = onStart,
            )
        },
    ) {
        // Drawn before the early return, so the backup status shows in every state, including
        // Running and Failed.
        BackupHeader(s.backup, onRetryBackup)

        // Nothing to pick until the backup is saved.
        if (s.backup != BackupStatus.Saved) return@ScreenFrame

        // With no list, the screen returns after the explanation, so neither group cards nor the
        // kept card are drawn.
        if (s.noList) {
            Title("No tested list for this TV yet")
            Body("Your backup is saved, but solmedor only turns apps off from a list someone has checked on the same model. Nothing will be changed.")
            return@ScreenFrame
        }

        // Shown above the groups only when the list came from a different model.
        if (!s.exact) {
            Note("This list is for a similar model, not tested on yours. The safe parts are switched on; look through the rest.")
        }

        // Walking Group.entries fixes card order to the enum's order, whatever order the
        // candidates arrive in; a group with no candidates gets no card.
        for (group in Group.entries) {
            val items = s.candidates.filter { it.group == group }
            if (items.isEmpty()) continue
            GroupCard(group, items, s.selected, onToggleApp, onToggleGroup)
        }
        // Always drawn after the groups once a list exists, even if no candidates matched any
        // group.
        KeptCard(s.kept)
    }
}

/**
 * The when has no else branch, so it must cover every BackupStatus; only Failed carries data, read
 * through the smart cast in the is branch.
 */
@Composable
private fun BackupHeader(status: BackupStatus, onRetry: () -> Unit) = when (status) {
    BackupStatus.Running ->
        Bubble("Saving a backup…", leading = { BlinkCursor() })
    BackupStatus.Saved -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Bubble(
            text = "Backup saved",
            color = Tidy.greenSoft,
            textColor = Tidy.greenInk,
            leading = { Badge(Tidy.green, "✓") },
        )
        Text(
            "You can undo these changes anytime.",
            color = Tidy.muted,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
    }
    is BackupStatus.Failed -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The failure text from the status is shown first, then a fixed sentence saying nothing
        // changes without a backup.
        Note(
            "${status.message} solmedor won't change anything without a backup.",
            color = Tidy.redSoft,
            textColor = Tidy.red,
        )
        // Retrying only calls onRetry; the header changes when the caller passes a new status.
        TextLink("Try the backup again", onClick = onRetry)
    }
}

/**
 * One card for one group: counts how many of its items are in the selected set, drives the group
 * switch from that count, and lays out a chip for each item. The switch sends the new on/off value
 * for the whole group, while a chip sends a single package.
 */
@Composable
private fun GroupCard(
    group: Group,
    items: List<Candidate>,
    selected: Set<String>,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
) {
    val pickedCount = items.count { it.pkg in selected }
    // An exhaustive when, so adding a Group entry means adding its colour and glyph here.
    val (badgeColor, badgeGlyph) = when (group) {
        Group.ADS_TRACKING -> Color(0xFFFF4F6D) to "📢"
        Group.PRELOADED -> Tidy.orange to "▦"
        Group.VOICE -> Tidy.purple to "🎙"
        Group.CASTING -> Color(0xFF16A3C9) to "⇪"
        Group.UPDATES -> Color(0xFF6B7A99) to "↻"
        Group.STREAMING -> Tidy.green to "▶"
    }
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(badgeColor, badgeGlyph)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "${group.title} (${items.size})",
                    color = Tidy.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Nothing to show beside the switch when every item in
                // the group is the same way.
                if (pickedCount in 1 until items.size) {
                    Text(
                        "$pickedCount of ${items.size} picked",
                        color = Tidy.muted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // "Turn this off" means the switch is ON.
            Toggle(
                pickedCount > 0,
                onChange = { onToggleGroup(group, it) },
                label = group.title,
            )
        }

        // ADS_TRACKING and PRELOADED have no help text, so no extra line appears under their
        // header.
        helpText(group)?.let {
            Text(
                it,
                color = Tidy.muted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
        }

        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips keep the candidates' order; each is picked when its package is in the selected
            // set, and a tap toggles that package only.
            for (app in items) {
                AppChip(app, app.pkg in selected) { onToggleApp(app.pkg) }
            }
        }
    }
}

// A tile: app icon with its label. Whole tile toggles; alpha says on/off;
// `stateDescription` carries the state.
@Composable
private fun AppChip(app: Candidate, picked: Boolean, onClick: () -> Unit) =
    AppChipLayout(app.pkg, app.label, picked, onClick)

// The chip's layout, drawn from package name and label.
@Composable
fun AppChipLayout(pkg: String, label: String, picked: Boolean, onClick: () -> Unit) {
    // Fixed 70dp width lets FlowRow wrap evenly. Clip comes before clickable so the press ripple
    // keeps the rounded shape. Alpha is applied last, so only the drawing dims to 0.4 while the
    // touch area and semantics stay whole.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .width(70.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Checkbox, onClick = onClick)
            // A TalkBack user can't read alpha.
            .semantics { stateDescription = if (picked) "will be turned off" else "stays on" }
            .padding(horizontal = 2.dp, vertical = 6.dp)
            .alpha(if (picked) 1f else 0.4f),
    ) {
        // The icon is looked up by package name, with the label passed alongside.
        AppIcon(pkg, label, 46.dp)
        Text(
            label,
            color = Tidy.ink,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

// What each group takes away, said plainly. Only for some groups.
private fun helpText(group: Group): String? = when (group) {
    Group.VOICE -> "Off means the remote's voice button stops working."
    Group.CASTING -> "Off means you can't cast from your phone to this TV."
    Group.UPDATES -> "Off stops firmware updates. Turn back on before updating."
    Group.STREAMING -> "Only ones you don't use. Your sign-ins come back if you turn them on again."
    else -> null
}

/**
 * Lists what is never turned off under a lock badge. Kept apps past the twelfth are dropped with
 * no sign: 20 kept apps show 5 fixed names plus 12, or 17 in all.
 */
@Composable
private fun KeptCard(kept: List<String>) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(Color(0xFF9AA3B8), "🔒")
            Spacer(Modifier.width(12.dp))
            Text("Always kept", color = Tidy.ink, style = MaterialTheme.typography.titleMedium)
        }
        // Fixed system parts first, then up to 12 kept apps.
        val fixed = listOf("Play Store", "Google Play Services", "keyboard", "remote and Bluetooth", "TV inputs and Live TV")
        // The list is joined with " · " into one text block that wraps as needed.
        Text(
            (fixed + kept.take(12)).joinToString(" · "),
            color = Tidy.muted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

// A blinking text cursor: the backup is being written.
@Composable
private fun BlinkCursor() {
    // Alpha runs from 1 to 0 over 500 ms and then back, so one full blink takes one second and
    // repeats while the composable is shown.
    val blink by rememberInfiniteTransition(label = "cursor").animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse),
        label = "blink",
    )
    // A 4 by 28 dp bar in ink colour; alpha comes before background, so the whole bar fades with
    // the animation.
    Box(Modifier.size(4.dp, 28.dp).alpha(blink).background(Tidy.ink))
}
