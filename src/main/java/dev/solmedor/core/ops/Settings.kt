package dev.solmedor.core.ops

object Settings {
    /**
     * Names need at least one letter, digit, underscore, dot, colon or hyphen. Values may also
     * hold commas and slashes, and may be empty.
     */
    private val NAME = Regex("^[A-Za-z0-9_.:-]+$")
    private val VALUE = Regex("^[A-Za-z0-9_.:,/-]*$")

    private fun checkNamespace(ns: String): String {
        // Only global, secure and system pass; any other namespace throws
        // IllegalArgumentException.
        require(ns in setOf("global", "secure", "system"))
        return ns
    }

    private fun checkName(n: String): String {
        require(NAME.matches(n)) { "bad setting name" }
        return n
    }

    private fun checkValue(v: String): String {
        require(VALUE.matches(v)) { "bad setting value" }
        return v
    }

    /**
     * Each part is checked before it is joined into the command string, so bad input throws
     * instead of producing a command.
     */
    fun get(ns: String, name: String) =
        "settings get ${checkNamespace(ns)} ${checkName(name)}"

    /** Rejects values with characters that would need quoting on the remote shell. */
    fun put(ns: String, name: String, value: String) =
        "settings put ${checkNamespace(ns)} ${checkName(name)} ${checkValue(value)}"

    /** Quote-free command that removes the setting. */
    fun delete(ns: String, name: String) =
        "settings delete ${checkNamespace(ns)} ${checkName(name)}"
}
