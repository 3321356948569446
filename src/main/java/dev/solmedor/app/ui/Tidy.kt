package dev.solmedor.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The Tidy colour palette.
 */
object Tidy {
    /** Page background. */
    val backdrop = Color(0xFFEAF2FB)
    /** Card surface. */
    val card = Color(0xFFFFFFFF)
    /** Text on background and surfaces. */
    val ink = Color(0xFF1B1B3A)
    val muted = Color(0xFF4A4A6A)
    val line = Color(0xFFE3E7F0)

    /** Primary colour. */
    val blue = Color(0xFF2F6BFF)
    /**
     * Soft tones are pale tints of the hue above, and Ink tones are darker shades of it. Every
     * value here has alpha FF, fully opaque.
     */
    val blueSoft = Color(0xFFE8EFFF)

    /** Secondary colour. */
    val green = Color(0xFF1E8A4C)
    val greenSoft = Color(0xFFE6F6EC)
    val greenInk = Color(0xFF145C33)

    val orange = Color(0xFFF7862A)
    val purple = Color(0xFF8A5CF6)
    val grey = Color(0xFFE9ECF2)

    /**
     * Amber has only a pale tone and its dark ink, with no base shade.
     */
    val amber = Color(0xFFFFF1E0)
    val amberInk = Color(0xFF7A3A00)

    /** Error colour. */
    val red = Color(0xFFD93A3A)
    val redSoft = Color(0xFFFDECEC)

    val yellow = Color(0xFFFFE9A8)
}
