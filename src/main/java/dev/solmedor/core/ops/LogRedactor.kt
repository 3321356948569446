package dev.solmedor.core.ops

/** Strips identifying values out of log text. */
object LogRedactor {
    private val SENSITIVE_PROP = Regex(
        "^(\\s*\\[[^]]*(serial|ssid|bssid|mac|wifi\\.interface|imei|account|email|bt\\.name|device_name|hostname|net\\.dns)[^]]*]: \\[)[^]]*(])",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
    )
    private val MAC = Regex("\\b[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}\\b")
    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val IPV4 = Regex("\\b(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\b")
    private val SSID = Regex("(?i)(ssid[=:]\\s*\"?)[^\",\\s]+")

    /**
     * @param secrets exact values to redact wherever they occur; values shorter than 4 characters
     *   are ignored. No prefix needed, unlike [SENSITIVE_PROP].
     */
    fun redact(text: String, secrets: Collection<String> = emptyList()): String {
        var out = text
        // Runs first so the entire property value becomes "hidden" before narrower patterns
        // rewrite fragments of it.
        out = SENSITIVE_PROP.replace(out) { "${it.groupValues[1]}hidden${it.groupValues[3]}" }
        // Exact secrets go before the pattern rules, which could rewrite part of a secret and stop
        // it matching.
        secrets.filter { it.length >= 4 }.forEach { out = out.replace(it, "<hidden>") }
        out = EMAIL.replace(out, "<email>")
        out = MAC.replace(out, "<mac>")
        out = SSID.replace(out) { "${it.groupValues[1]}<hidden>" }
        // keep the IPv4 last octet; matches with an octet above 255 are not addresses and stay as is
        out = IPV4.replace(out) { m ->
            val octets = m.groupValues.drop(1)
            if (octets.any { it.toInt() > 255 }) m.value else "x.x.x.${octets[3]}"
        }
        return out
    }
}
