/*
 * Builds the app's Material theme from the Tidy palette and one bundled variable font. Each Nunito
 * weight is a separate Font entry on the same resource, with the matching wght axis value, so
 * Compose can pick a declared weight for any style. The typography styles draw from that family,
 * and TidyTheme hands both them and a light colour scheme to MaterialTheme for all content it
 * wraps.
 */
package dev.solmedor.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import dev.solmedor.app.R

/** Nunito in five weights, all drawn from the single bundled variable-font file. */
val Nunito = FontFamily(
  nunito(500), nunito(600), nunito(700), nunito(800), nunito(900),
)

/** One variable-font instance per weight: the weight rides the wght axis. */
private fun nunito(weight: Int) = Font(
  resId = R.font.nunito,
  weight = FontWeight(weight),
  variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)

/**
 * Every weight used here (600 to 900) is one declared in Nunito, so each style resolves to an
 * exact font entry; the two label styles leave line height unspecified.
 */
private val typography = Typography(
  headlineLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(900), fontSize = 30.sp, lineHeight = 36.sp),
  headlineMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(900), fontSize = 24.sp, lineHeight = 30.sp),
  titleLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(800), fontSize = 19.sp, lineHeight = 24.sp),
  titleMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(800), fontSize = 16.sp, lineHeight = 21.sp),
  bodyLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 16.sp, lineHeight = 23.sp),
  bodyMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(600), fontSize = 14.sp, lineHeight = 20.sp),
  labelLarge = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(800), fontSize = 17.sp),
  labelMedium = TextStyle(fontFamily = Nunito, fontWeight = FontWeight(700), fontSize = 13.sp),
)

@Composable
fun TidyTheme(content: @Composable () -> Unit) {
  // Roles not set here, such as tertiary or onSecondary, keep the defaults that lightColorScheme
  // supplies rather than Tidy colours.
  MaterialTheme(
    colorScheme = lightColorScheme(
      primary = Tidy.blue,
      onPrimary = Color.White,
      background = Tidy.backdrop,
      onBackground = Tidy.ink,
      surface = Tidy.card,
      onSurface = Tidy.ink,
      secondary = Tidy.green,
      error = Tidy.red,
    ),
    typography = typography,
    content = content,
  )
}
