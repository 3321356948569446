/*
 * Turns the text of one list file into a DebloatList, or into a rejection that lists every reason.
 * parse walks the lines once. Comments before the first package line form the header, and the
 * first comment after a blank line titles the section that follows. Plain lines must each hold
 * exactly one package name, and commented-out package names after the header become optional
 * variants. The header text then supplies the stock launcher, the packages to keep and the flags.
 */
package dev.solmedor.core.lists

/**
 * Parses debloat list files into [DebloatList] values.
 *
 * Any problem rejects the whole file rather than producing a partial model.
 */
object ListParser {

    /** Dotted identifiers that may be package names. */
    private val TOKEN = Regex("""[A-Za-z_][A-Za-z0-9_]*(?:\.[A-Za-z0-9_]+)+""")

    /**
     * The final character class keeps a sentence-ending period out of the capture, so "Stock
     * launcher: com.a.b." yields com.a.b.
     */
    private val STOCK_LAUNCHER = Regex("""Stock launcher:\s*([A-Za-z_][A-Za-z0-9_.]*[A-Za-z0-9_])""")

    private val KEEP_WORDS = Regex(
        """\b(keep|kept|must stay|stays? enabled|leave .* enabled|left enabled|do not disable|don't disable|needed)\b""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(id: String, raw: String): ParseResult {
        // A leading byte-order mark is dropped and CRLF endings are trimmed, so files saved with
        // either line ending parse the same.
        val lines = raw.removePrefix("\uFEFF").split("\n").map { it.removeSuffix("\r") }
        val problems = mutableListOf<String>()
        val first = lines.firstOrNull()?.trimStart()
        if (first == null || !first.startsWith("#")) {
            problems += "first line should be a comment naming the TV"
        }

        val header = mutableListOf<String>()
        val entries = mutableListOf<ListEntry>()
        val entryVariants = mutableListOf<ListEntry>()
        var inHeader = true
        var pendingTitle = ""
        // Starts true and becomes true again after each blank line; it turns false once a title or
        // a package line is taken.
        var atLineStart = true

        lines.forEachIndexed { index, line ->
            val trimmed = line.trim()
            when {
                trimmed.isEmpty() -> atLineStart = true

                trimmed.startsWith("#") -> {
                    val text = trimmed.removePrefix("#").trim()
                    if (inHeader) header += text
                    val variant = optionalEntry(text)
                    when {
                        // Once a package line has been seen, a commented-out package name is an
                        // optional variant under the current section rather than a title.
                        !inHeader && variant != null ->
                            entryVariants += variant.copy(section = pendingTitle)
                        // The first comment after a blank line titles the section that follows.
                        atLineStart && text.isNotEmpty() -> {
                            pendingTitle = text
                            atLineStart = false
                        }
                    }
                }

                else -> {
                    // Text after the first # becomes the entry's note. The body must be exactly
                    // one valid name, so "com.a.b extra" is reported with its 1-based line number.
                    val hash = line.indexOf("#")
                    val body = line.substringBefore("#").trim()
                    val note = if (hash >= 0) line.substringAfter("#").trim() else ""
                    val tokens = body.split(Regex("\\s+"))
                    val pkg = tokens.first()
                    if (body.contains(Regex("\\s")) || !PackageName.isValid(pkg)) {
                        problems += "line ${index + 1}: not a package name: ${line.take(80)}"
                    } else {
                        entries += ListEntry(pkg, section = pendingTitle, note = note)
                        // The first valid package line ends the header, so later comments no
                        // longer join it.
                        inHeader = false
                        atLineStart = false
                    }
                }
            }
        }

        if (entries.isEmpty()) problems += "no packages"
        val duplicates = entries.groupBy { it.pkg }.filter { it.value.size > 1 }
        if (duplicates.isNotEmpty()) {
            problems += "listed twice: ${duplicates.keys.sorted()}"
        }
        if (problems.isNotEmpty()) return ParseResult.Rejected(id, problems)

        val headerText = header.joinToString("\n")
        val listed = entries.map { it.pkg }.toSet()
        val parsed = DebloatList(
            id = id,
            title = header.firstOrNull().orEmpty(),
            header = header,
            entries = entries,
            stockLauncher = STOCK_LAUNCHER.find(headerText)?.groupValues?.get(1),
            keep = keepPackages(header),
            isFireOs = headerText.contains("Fire OS", ignoreCase = true) || id.contains("fire-tv"),
            needsHide = headerText.contains("pm hide"),
            optional = entryVariants
                .filter { it.pkg !in listed }
                .distinctBy { it.pkg },
        )
        return ParseResult.Ok(parsed)
    }

    private fun optionalEntry(text: String): ListEntry? {
        val tokens = text.split(Regex("\\s+"), limit = 2)
        val pkg = tokens[0]
        if (!PackageName.isValid(pkg)) return null
        val note = tokens.getOrNull(1)?.trim().orEmpty()
        // Accepts "com.a.b" or "com.a.b # note"; any other trailing text marks the comment as
        // prose rather than a disabled entry.
        if (note.isNotEmpty() && !note.startsWith("#")) return null
        return ListEntry(
            pkg = pkg,
            section = "",
            note = note.removePrefix("#").trim(),
            optionalVariant = true,
        )
    }

    /** Package names that appear in a sentence warning they must stay installed. */
    internal fun keepPackages(header: List<String>): Set<String> {
        // Header lines are split into sentences after . ; or : when a capital or parenthesis
        // follows. Only sentences with keep wording are searched, and only names with at least two
        // dots count.
        val warnings = header.joinToString(" ")
            .split(Regex("""(?<=[.;:])\s+(?=[A-Z(])"""))
            .filter { KEEP_WORDS.containsMatchIn(it) }
        return warnings
            .flatMap { TOKEN.findAll(it).map { m -> m.value.trimEnd('.') }.toList() }
            .filter { PackageName.isValid(it) && it.count { c -> c == '.' } >= 2 }
            .toSet()
    }
}
