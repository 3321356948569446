package dev.solmedor.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The Tidy colour palette.
 */
object Tidy {
    /** Page background. */
    val Backdrop = Color(0xFFEAF2FB)
    /** Card surface. */
    val Card = Color(0xFFFFFFFF)
    /** Text on background and surfaces. */
    val Ink = Color(0xFF1B1B3A)
    val Muted = Color(0xFF4A4A6A)
    val Line = Color(0xFFE3E7F0)

    /** Primary colour. */
    val Blue = Color(0xFF2F6BFF)
    /**
     * Soft tones are pale tints of the hue above, and Ink tones are darker shades of it. Every
     * value here has alpha FF, fully opaque.
     */
    val BlueSoft = Color(0xFFE8EFFF)

    /** Secondary colour. */
    val Green = Color(0xFF1E8A4C)
    val GreenSoft = Color(0xFFE6F6EC)
    val GreenInk = Color(0xFF145C33)

    val Orange = Color(0xFFF7862A)
    val Purple = Color(0xFF8A5CF6)
    val Grey = Color(0xFFE9ECF2)

    /**
     * Amber has only a pale tone and its dark ink, with no base shade.
     */
    val Amber = Color(0xFFFFF1E0)
    val AmberInk = Color(0xFF7A3A00)

    /** Error colour. */
    val Red = Color(0xFFD93A3A)
    val RedSoft = Color(0xFFFDECEC)

    val Yellow = Color(0xFFFFE9A8)
}
