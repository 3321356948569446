/*
 * Validates dotted names like com.a.b; require throws IllegalArgumentException, quoting at most 80
 * characters, when invalid.
 */
package dev.solmedor.core.lists

/** Package-name validation. */
object PackageName {

    private val PATTERN = Regex("""^[A-Za-z_][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+$""")

    fun isValid(name: String): Boolean = PATTERN.matches(name)

    fun require(name: String): String {
        require(isValid(name)) { "not a package name: ${name.take(80)}" }
        return name
    }
}
