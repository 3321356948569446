/*
 * Builds the shared Compose pieces that the app's screens are made from. ScreenFrame lays out each
 * screen as a centered card with an optional top slot, a scrolling body and an optional pinned
 * bottom slot, and the smaller pieces (headings, bubbles, cards, buttons, badges, progress and
 * status marks) are placed into those ColumnScope slots. Colors come from the Tidy palette, so
 * changing a color there restyles every piece that names it. Several pieces draw on a Canvas using
 * fractions of their own size, so they scale with whatever Dp the caller passes. AppIcon alone
 * reaches past the palette and theme: it looks up a brand path through AppLabels and BrandIcons
 * with the current Context, and otherwise falls back to initials on a color picked from the
 * label's hash.
 */
package dev.solmedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.solmedor.core.lists.AppLabels

// The screen frame: one card, capped at 560 dp wide, centered at the top of
// the backdrop. The optional top slot sits above the scrolling body and the
// optional bottom slot stays pinned below it.
@Composable
fun ScreenFrame(
    top: (@Composable () -> Unit)? = null,
    bottom: (@Composable ColumnScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The background is painted before the insets are applied, so the backdrop fills behind the
    // system bars and the keyboard while content is pushed inside them. Insets already applied by
    // safeDrawingPadding are consumed, so the following imePadding does not add the same keyboard
    // inset twice.
    Box(
        Modifier
            .fillMaxSize()
            .background(Tidy.backdrop)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn(max) comes before fillMaxSize, so the card fills narrow screens but stops at 560
        // dp on wide ones. Padding comes before clip, so the 12/10 dp margin shows the backdrop
        // around the rounded card.
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Tidy.card),
        ) {
            // The top slot sits outside the scrolling column, so it stays in view while the body
            // scrolls.
            top?.let {
                Box(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 12.dp)) { it() }
            }
            // weight(1f) gives the body all the height left after the top and bottom slots, which
            // keeps the bottom slot pinned. verticalScroll follows weight so the scroll container
            // has a bounded height. Padding after verticalScroll is applied to the scrolled
            // content, so it scrolls with the body.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = body,
            )
            // The bottom slot's items are centered and spaced 8 dp apart. The 16 dp bottom padding
            // keeps the last item clear of the card's rounded lower corners.
            bottom?.let {
                Column(
                    Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 18.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = it,
                )
            }
        }
    }
}

/**
 * Heading semantics let screen readers jump between titles. The caller's modifier is extended with
 * fillMaxWidth so that textAlign has the full width to align within.
 */
@Composable
fun Title(text: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    Text(
        text, modifier.fillMaxWidth().semantics { heading() },
        color = Tidy.ink,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = align,
    )
}

/**
 * The text is full width for the same reason as Title, so TextAlign.Center centers it in the frame
 * rather than within the text's own width.
 */
@Composable
fun Body(text: String, color: Color = Tidy.muted, align: TextAlign = TextAlign.Start) {
    Text(
        text, Modifier.fillMaxWidth(),
        color = color,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = align,
    )
}

// The step bubble: a rounded panel with an optional leading slot followed by
// heading text.
@Composable
fun Bubble(
    text: String,
    color: Color = Tidy.blueSoft,
    textColor: Color = Tidy.ink,
    leading: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(color)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 12 dp spacer is added only together with a leading slot, so text without one starts
        // flush at the padding.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(12.dp))
        }
        Text(
            text, Modifier.semantics { heading() },
            color = textColor,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

// The mascot, centered; green sparkle lines are drawn around it unless it is
// worried.
@Composable
fun HeroMascot(worried: Boolean = false) {
    // The Canvas and the Mascot are both children of the centered Box, so they overlap, with the
    // 132 dp mascot drawn over the 200×150 dp sparkle area. The lines lie near the left and right
    // edges, outside the mascot's circle.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        if (!worried) {
            Canvas(Modifier.size(200.dp, 150.dp)) {
                // Each pair holds a line's two ends as fractions of the canvas, scaled by size
                // below. The right pairs mirror the left ones around x = 0.5 (0.12↔0.88,
                // 0.06↔0.94). On a 200×150 dp canvas, for example, the first line runs from (24,
                // 37.5) to (40, 48) dp. strokeWidth 9f is in pixels, so the line thickness in dp
                // changes with screen density.
                listOf(
                    Offset(0.12f, 0.25f) to Offset(0.2f, 0.32f),
                    Offset(0.06f, 0.55f) to Offset(0.16f, 0.53f),
                    Offset(0.88f, 0.25f) to Offset(0.8f, 0.32f),
                    Offset(0.94f, 0.55f) to Offset(0.84f, 0.53f),
                ).forEach { (a, b) ->
                    drawLine(
                        Tidy.green.copy(alpha = 0.75f),
                        Offset(a.x * size.width, a.y * size.height),
                        Offset(b.x * size.width, b.y * size.height),
                        strokeWidth = 9f, cap = StrokeCap.Round,
                    )
                }
            }
        }
        Mascot(132.dp, worried)
    }
}

// A switch announced by its label as content description, with explicit
// colors.
@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit, label: String) {
    // mergeDescendants = false keeps this node separate, so the label describes only the switch.
    // The switch holds no state of its own: onChange receives the new checked value, and the
    // caller must pass it back through on.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        modifier = Modifier.semantics(mergeDescendants = false) { contentDescription = label },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Tidy.green,
            checkedBorderColor = Tidy.green,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = Tidy.grey,
            uncheckedBorderColor = Tidy.line,
        ),
    )
}

// A numbered row: a circle with the number, then the title and an optional
// detail line in a left-aligned column.
@Composable
fun NumberedStep(n: Int, title: String, detail: String? = null) {
    // Alignment.Top keeps the circle level with the title line when a detail line makes the column
    // taller.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(Tidy.blue),
            contentAlignment = Alignment.Center,
        ) {
            Text("$n", color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets long titles wrap within the width left after the circle and spacer.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title, color = Tidy.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            detail?.let {
                Text(
                    it, color = Tidy.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// The shared TV drawing: a dark set with a gradient screen, standing on two
// legs.
@Composable
fun TvPicture(width: Dp = 92.dp) {
    // The height is 0.66 of the width, for example 60.72 dp for the default 92 dp.
    Canvas(Modifier.size(width, width * 0.66f)) {
        val w = size.width
        val h = size.height
        // The set's body takes the top 86% of the height, which leaves the bottom 14% for the
        // legs.
        drawRoundRect(Tidy.ink, Offset(0f, 0f), Size(w, h * 0.86f), CornerRadius(w * 0.04f))
        // The screen is inset 3.5% of the width on each side (0.035 + 0.93 + 0.035 = 1) and spans
        // 5% to 79% of the height, leaving a 7% bezel above the body's 86% edge. The four-stop
        // gradient runs corner to corner over the whole canvas, not just the screen.
        drawRoundRect(
            Brush.linearGradient(
                listOf(Color(0xFF2D5BFF), Color(0xFFB040E0), Color(0xFFFF5A3C), Color(0xFFFFB020)),
                Offset(0f, 0f), Offset(w, h),
            ),
            Offset(0.035f * w, 0.05f * h), Size(0.93f * w, 0.74f * h), CornerRadius(w * 0.02f),
        )
        // Leg thickness scales with width, about 2.5 dp at the 84 dp used by TvCard.
        val legW = w * 0.03f
        // The legs start at the body's bottom edge and splay outward to the canvas bottom,
        // mirrored around the center (0.2→0.14, 0.8→0.86).
        drawLine(Tidy.ink, Offset(0.2f * w, h * 0.86f), Offset(0.14f * w, h), strokeWidth = legW)
        drawLine(Tidy.ink, Offset(0.8f * w, h * 0.86f), Offset(0.86f * w, h), strokeWidth = legW)
    }
}

// The picker card: TV picture, title and subtitle. With onClick the whole
// card is a button and shows a chevron unless a trailing slot is given;
// without it the card is display-only.
@Composable
fun TvCard(
    title: String,
    subtitle: String,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clip comes before background and border, so both follow the 22 dp corners.
    val frame = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(22.dp))
        .background(Tidy.card)
        .border(2.dp, Tidy.line, RoundedCornerShape(22.dp))
    // clickable is appended after the clipped frame, so its ripple stays inside the rounded
    // corners. It is added only when onClick is given, so a display-only card gets no button role
    // and no click handling.
    Row(
        frame.then(onClick?.let { Modifier.clickable(role = Role.Button, onClick = it) } ?: Modifier)
            .heightIn(min = 72.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvPicture(84.dp)
        Spacer(Modifier.width(14.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = Tidy.ink, style = MaterialTheme.typography.titleLarge)
            Text(subtitle, color = Tidy.muted, style = MaterialTheme.typography.bodyMedium)
        }
        when {
            // A trailing slot takes precedence over the chevron. With neither trailing nor
            // onClick, nothing is drawn at the end of the row.
            trailing != null -> trailing()
            onClick != null -> Text("›", color = Tidy.muted, style = MaterialTheme.typography.headlineMedium)
        }
    }
}

// A rounded-square badge with a white glyph over the badge color.
@Composable
fun Badge(color: Color, glyph: String) {
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(11.dp)).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(glyph, color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}

// A card box outlined in the line color.
@Composable
fun Outline(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Tidy.line is also CardBox's default border, so Outline and a plain CardBox render alike.
    CardBox(modifier, border = Tidy.line, content = content)
}

// The mascot: a plain round stand-in, blue when calm and amber when worried.
@Composable
fun Mascot(size: Dp, worried: Boolean = false) {
    // The content description changes with worried, so screen readers announce the mood.
    // drawCircle with no center or radius fills the largest circle centered in the canvas.
    Canvas(Modifier.size(size).semantics { contentDescription = if (worried) "Worried mascot" else "Mascot" }) {
        drawCircle(if (worried) Tidy.orange else Tidy.blue)
    }
}

// A rounded card on the card colour with a border.
@Composable
fun CardBox(modifier: Modifier = Modifier, border: Color = Tidy.line, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so any size or padding it sets applies outside the
    // rounded frame. The 16 dp padding comes last and lands inside the border.
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Tidy.card)
            .border(2.dp, border, RoundedCornerShape(22.dp))
            .padding(16.dp),
        content = content,
    )
}

// The main call to action: a full-width rounded button; greyed out while disabled.
@Composable
fun BigButton(ctaLabel: String, onClick: () -> Unit, color: Color = Tidy.blue, enabled: Boolean = true) {
    // When disabled, both the fill (grey) and the text (muted) change. clickable(enabled = false)
    // ignores taps and reports the button as disabled to accessibility services.
    Box(
        Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(if (enabled) color else Tidy.grey)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(ctaLabel, color = if (enabled) Color.White else Tidy.muted, style = MaterialTheme.typography.labelLarge)
    }
}

// A welcome-screen choice: a coloured block with a title and an optional line under it.
@Composable
fun ChoiceButton(title: String, subtitle: String?, color: Color, textColor: Color = Color.White, onClick: () -> Unit) {
    // textColor is used for both lines. A null subtitle drops the second line entirely instead of
    // leaving a blank gap.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(color)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
    ) {
        Text(title, color = textColor, style = MaterialTheme.typography.titleLarge)
        subtitle?.let { Text(it, color = textColor, style = MaterialTheme.typography.bodyMedium) }
    }
}

// A quiet text button.
@Composable
fun TextLink(text: String, onClick: () -> Unit) {
    // clip comes before clickable, so the ripple has rounded corners. The padding after clickable
    // is part of the touch area, which enlarges the target beyond the text.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = onClick).padding(8.dp),
        color = Tidy.blue,
        style = MaterialTheme.typography.labelLarge,
    )
}

// A tinted panel for a hint or a warning.
@Composable
fun Note(text: String, color: Color = Tidy.amber, textColor: Color = Tidy.amberInk) {
    // Padding after background keeps the tint behind the 14 dp margin around the text.
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(color).padding(14.dp),
        color = textColor,
        style = MaterialTheme.typography.bodyMedium,
    )
}

// A turning ring: something is in progress.
@Composable
fun Spinner(size: Dp = 22.dp, color: Color = Tidy.blue) {
    // With no progress value passed, the indicator spins without end. The 3 dp stroke stays fixed
    // whatever size is chosen.
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = 3.dp)
}

// A tick mark.
@Composable
fun Check(color: Color, size: Dp = 22.dp) {
    // Both strokes share the point (0.4w, 0.8h), which forms the bottom of the tick. The stroke
    // width is 14% of the width, about 3 dp at the default 22 dp.
    Canvas(Modifier.size(size).semantics { contentDescription = "done" }) {
        // this.size is needed because the size parameter shadows the DrawScope's pixel size.
        val w = this.size.width
        val h = this.size.height
        drawLine(color, Offset(w * 0.15f, h * 0.55f), Offset(w * 0.4f, h * 0.8f), strokeWidth = w * 0.14f, cap = StrokeCap.Round)
        drawLine(color, Offset(w * 0.4f, h * 0.8f), Offset(w * 0.85f, h * 0.25f), strokeWidth = w * 0.14f, cap = StrokeCap.Round)
    }
}

// An app's mark: its brand path in its colour where one exists, else its initials on a coloured field.
@Composable
fun AppIcon(pkg: String, label: String, size: Dp) {
    // icon is null when iconSlug returns no slug, or when the map from BrandIcons.get has no entry
    // for it; in either case the initials branch runs.
    val icon = AppLabels.iconSlug(pkg)?.let { BrandIcons.get(LocalContext.current)[it] }
    // The corner radius is 24% of size, for example 10.56 dp for a 44 dp icon. A brand icon sits
    // on the neutral card color because its path is drawn in its own color.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.24f)).background(if (icon != null) Tidy.card else fieldColor(label))
            .border(1.dp, Tidy.line, RoundedCornerShape(size * 0.24f)),
        contentAlignment = Alignment.Center,
    ) {
        if (icon != null) {
            // The path area is 70% of size. The scale factor maps the grid onto it: at 40 dp the
            // canvas is 28 dp, so each unit becomes 28/24 dp. Pivoting at Offset.Zero keeps the
            // path anchored at the top-left corner.
            Canvas(Modifier.size(size * 0.7f)) {
                // Brand paths are drawn on a 24-unit grid.
                scale(this.size.width / 24f, pivot = Offset.Zero) { drawPath(icon.path, icon.color) }
            }
        } else {
            Text(AppLabels.initials(label), color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * fieldColor picks from this list by index, so reordering or resizing it changes which color each
 * label gets.
 */
private val FIELDS = listOf(Tidy.blue, Tidy.green, Tidy.orange, Tidy.purple, Tidy.red, Tidy.greenInk)

/**
 * floorMod keeps the index in 0..5 even for negative hash codes, where % would give a negative
 * index. For example, a hash of -7 gives index 5. String.hashCode depends only on the characters,
 * so the same label always gets the same color.
 */
private fun fieldColor(label: String): Color = FIELDS[Math.floorMod(label.hashCode(), FIELDS.size)]

// A rounded progress bar filled to [fraction].
@Composable
fun ProgressBar(fraction: Float, color: Color = Tidy.green) {
    // fraction is clamped, so out-of-range values show as empty or full: 1.4 fills the whole track
    // and 0.25 fills a quarter. The inner box repeats the clip so the filled end is rounded too.
    Box(Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(6.dp)).background(Tidy.grey)) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(12.dp).clip(RoundedCornerShape(6.dp)).background(color))
    }
}

// The green "done safely" strip at the top of a screen.
@Composable
fun SafetyBanner(text: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Tidy.greenSoft).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tick matches the 22 dp of Check's default size and uses the same green family as the
        // banner's soft background and ink.
        Check(Tidy.green, size = 22.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Tidy.greenInk, style = MaterialTheme.typography.titleMedium)
    }
}
