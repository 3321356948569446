package dev.solmedor.core.flow

/**
 * A TV seen on the network. Gathered by discovery; the TV may confirm itself
 * with an open ADB port (legacy), a TLS pairing port,
 * both, or neither — it was found but needs its access turned on.
 */
data class FoundTv(
    val host: String,
    val name: String? = null,
    val model: String? = null,
    val legacyOpen: Boolean = false,
    val tlsPort: Int? = null,
    val pairPort: Int? = null,
) {
    /** Best title to show: real name, then model, then address. */
    val title: String
        get() = name ?: model ?: host

    /**
     * Second line under the title. It never repeats what the title shows: model and host follow a
     * name, and the host follows a bare model.
     */
    val subtitle: String
        get() = when {
            name != null -> listOfNotNull(model, host).joinToString(" · ")
            model != null -> host
            // This is checked before tlsPort, so a TV with both shows as ready to connect.
            legacyOpen -> "Ready to connect"
            tlsPort != null -> "Wireless debugging is on"
            else -> "Found on your Wi-Fi"
        }

    /** Fold another sighting of the same device into this one. */
    fun merge(o: FoundTv) = FoundTv(
        host = host,
        name = name ?: o.name,
        model = model ?: o.model,
        legacyOpen = legacyOpen || o.legacyOpen,
        tlsPort = o.tlsPort ?: tlsPort,
        pairPort = o.pairPort ?: pairPort,
    )
}
