package dev.solmedor.core.ops

import dev.solmedor.core.lists.PackageName
import dev.solmedor.core.lists.TvInfo

/**
 * Pure parsing of device command output into typed values.
 */
object Parse {

    /**
     * Matches lines like "[ro.product.model]: [X]"; the key cannot contain "]", and the value runs
     * to the line's last "]".
     */
    private val PROP = Regex("""^\[([^]]+)]: \[(.*)]$""")

    /**
     * Dropping "\r" lets CRLF output split like LF output; blank and whitespace-only lines are
     * removed.
     */
    fun lines(out: String): List<String> =
        out.replace("\r", "").split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Lines not in "[key]: [value]" form are skipped; when a key repeats, the later value wins.
     */
    fun props(out: String): Map<String, String> =
        lines(out).mapNotNull { PROP.find(it)?.let { m -> m.groupValues[1] to m.groupValues[2] } }.toMap()

    fun tvInfo(props: Map<String, String>): TvInfo {
        // Blank or "unknown" serials fall through; if neither key is usable, absent brand, model
        // or device props appear as "null" in the built serial.
        val serial = listOf("ro.serialno", "ro.boot.serialno")
            .firstNotNullOfOrNull { key -> props[key]?.takeIf { it.isNotBlank() && it != "unknown" } }
            ?: "${props["ro.product.brand"]}-${props["ro.product.model"]}-${props["ro.product.device"]}"
        return TvInfo(
            model = props["ro.product.model"].orEmpty(),
            device = props["ro.product.device"].orEmpty(),
            product = props["ro.product.name"].orEmpty(),
            brand = props["ro.product.brand"].orEmpty(),
            manufacturer = props["ro.product.manufacturer"].orEmpty(),
            sdk = props["ro.build.version.sdk"]?.toIntOrNull() ?: 0,
            release = props["ro.build.version.release"].orEmpty(),
            serial = serial,
        )
    }

    /**
     * `pm list packages` lines. Fails if any line isn't a `package:` record rather than skipping it.
     */
    fun packages(out: String): Set<String> {
        val all = lines(out)
        val stray = all.filter { !it.startsWith("package:") }
        // Empty output gives an empty set, but one stray line rejects the whole listing.
        if (stray.isNotEmpty()) throw UnexpectedOutput(Commands.LIST_PACKAGES, out)
        // Keeps text after the last "=", so "package:/data/app/base.apk=com.foo" gives "com.foo".
        return all.map { it.removePrefix("package:").substringAfterLast('=') }
            .filter { PackageName.isValid(it) }.toSet()
    }

    private val COMPONENT = Regex("""([A-Za-z_][A-Za-z0-9_.]*)/([A-Za-z0-9_.${'$'}]+)""")

    /**
     * The `package/Class` component that makes up the whole last line of the output, or null.
     */
    fun component(out: String): String? {
        val last = lines(out).lastOrNull() ?: return null
        // Any extra text on the last line gives null.
        return COMPONENT.matchEntire(last)?.value
    }

    /**
     * Package parts of every line that is a whole `package/Class` component.
     */
    fun componentsIn(out: String): Set<String> =
        lines(out).mapNotNull { COMPONENT.matchEntire(it)?.groupValues?.get(1) }.toSet()

    /**
     * Package → its `pkgFlags` line. An `@`-prefixed line starts a package record (empty when no
     * flags line follows); the last line mentioning `pkgFlags` in that record wins.
     */
    fun flags(out: String): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        var current: String? = null
        for (line in lines(out)) {
            when {
                // A repeated "@" line resets that package to empty; lines before the first "@" are
                // ignored.
                line.startsWith("@") -> { current = line.removePrefix("@"); result[current] = "" }
                current != null && line.contains("pkgFlags") -> result[current] = line
            }
        }
        return result
    }

    /** `MemAvailable` from meminfo output, in KB, or null when the line is absent or unparseable. */
    fun memAvailableKb(out: String): Long? =
        lines(out).firstOrNull { it.startsWith("MemAvailable:") }
            ?.split(Regex("""\s+"""))?.getOrNull(1)?.toLongOrNull()

    /**
     * Every dotted token followed by `/` in the given outputs that is a valid package name.
     */
    fun ownerPackages(vararg outs: String): Set<String> =
        outs.flatMap { out ->
            Regex("""([A-Za-z_][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)+)/""")
                .findAll(out).map { it.groupValues[1] }.toList()
        }.filter { PackageName.isValid(it) }.toSet()

    /**
     * Valid package names listed before a trailing `END` line, or null when that sentinel is missing
     * (the list is treated as truncated).
     */
    fun mirror(out: String): Set<String>? {
        val all = lines(out)
        if (all.lastOrNull() != "END") return null
        return all.dropLast(1).filter { PackageName.isValid(it) }.toSet()
    }
}
