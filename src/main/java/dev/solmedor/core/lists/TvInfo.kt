package dev.solmedor.core.lists

/** What the device reports about itself. */
data class TvInfo(
    val model: String,
    val device: String,
    val product: String,
    val brand: String,
    val manufacturer: String,
    val sdk: Int,
    val release: String,
    val serial: String,
) {
    /** Something fit to put in front of a person, rather than raw build codes. */
    val displayName: String get() {
        val maker = brand.replaceFirstChar { it.uppercase() }
        // Drops blanks and a model equal to the brand ignoring case: brand "sony", model "SONY"
        // gives "Sony".
        val names = listOf(maker, model).filter { it.isNotBlank() }.distinctBy { it.lowercase() }
        return names.joinToString(" ")
    }
}
