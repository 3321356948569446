package dev.solmedor.core.ops

import dev.solmedor.core.lists.PackageName

/**
 * The shell dialect every action builds: one function per command family, each
 * validating its dynamic input on the way in.
 *
 * Static probe text lives in the constants below; command *builders* are
 * functions.
 */
object Commands {

    const val LIST_PACKAGES = "pm list packages"
    const val LIST_DISABLED = "pm list packages -d"
    const val MEMINFO = "cat /proc/meminfo"
    const val GETPROP = "getprop"
    const val PROVISIONED = "settings get global device_provisioned"
    const val SETUP_COMPLETE = "settings get secure user_setup_complete"
    const val ENABLED_IMES = "settings get secure enabled_input_methods"
    const val DEFAULT_IME = "settings get secure default_input_method"
    const val A11Y_SERVICES = "settings get secure enabled_accessibility_services"

    /**
     * Every package's framework pkgFlags, one "@pkg" header per package.
     */
    fun flags(pkgs: Collection<String>): String {
        // Names go into the shell loop unquoted, so each one must pass PackageName before the
        // string is built.
        pkgs.forEach(PackageName::require)
        return "for p in ${pkgs.joinToString(" ")}; do " +
            "echo \"@\$p\"; dumpsys package \$p | grep -m1 pkgFlags; done"
    }

    const val TV_INPUTS = "dumpsys tv_input"
    const val WIFI_OWNERS = "dumpsys wifi | grep -o 'cname=[^ ]*'"
    const val KEY_HOME = "input keyevent KEYCODE_HOME"

    const val MIRROR_DIR = "/data/local/tmp/solmedor"
    const val MIRROR_FILE = "$MIRROR_DIR/disabled.txt"
    /**
     * END is printed even when the file is absent, so an empty mirror still returns a terminator.
     */
    const val READ_MIRROR = "if [ -e $MIRROR_FILE ]; then cat $MIRROR_FILE; fi; echo END"
    const val CLEAR_MIRROR = "rm -f $MIRROR_FILE; echo cleared"
    fun mirror(pkgs: Collection<String>): String {
        pkgs.forEach(PackageName::require)
        // The redirect appends, so repeated calls keep earlier names, duplicates included.
        return "mkdir -p $MIRROR_DIR && printf '%s\\n' ${pkgs.joinToString(" ")} >> $MIRROR_FILE && echo ok"
    }

    // ACTION_MAIN + CATEGORY_HOME as intent flags.
    private const val HOME_ARGS = "-a android.intent.action.MAIN -c android.intent.category.HOME"

    const val QUERY_HOME = "cmd package query-activities --brief $HOME_ARGS"
    const val RESOLVE_HOME = "cmd package resolve-activity --brief $HOME_ARGS"
    fun resolveHomeOf(pkg: String): String {
        return "$RESOLVE_HOME ${PackageName.require(pkg)}"
    }

    fun setHome(component: String): String = "cmd package set-home-activity --user 0 ${component(component)}"

    fun addHomeRole(pkg: String): String {
        return "cmd role add-role-holder --user 0 android.app.role.HOME ${PackageName.require(pkg)}"
    }

    /**
     * Start the launcher, optionally handing it the dock apps it fills - a stamp
     * plus a comma-packed string extra.
     */
    fun startLauncher(component: String, dockApps: List<String>, stamp: Long): String =
        "am start -W -n ${component(component)}" +
            if (dockApps.isEmpty()) "" else {
                // Checked only when there are dock apps; with none, neither extra is sent.
                dockApps.forEach(PackageName::require)
                " --es stamp $stamp --es apps ${dockApps.joinToString(",")}"
            }

    fun disable(pkg: String): String = "pm disable-user --user 0 ${PackageName.require(pkg)}"
    fun enable(pkg: String): String = "pm enable ${PackageName.require(pkg)}"
    fun uninstall(pkg: String): String = "pm uninstall ${PackageName.require(pkg)}"

    private val NAMESPACES = setOf("system", "global", "secure")

    fun settingsList(namespace: String): String {
        // Any other namespace throws IllegalArgumentException and never reaches the shell.
        require(namespace in NAMESPACES)
        return "settings list $namespace"
    }

    const val APK_TMP = "/data/local/tmp/solmedor-home.apk"
    const val INSTALL_TMP = "pm install -r $APK_TMP"
    const val REMOVE_TMP = "rm -f $APK_TMP"

    /** A full component string for shell args - each half must pass its own gate. */
    fun component(c: String): String {
        val pkg = c.substringBefore('/')
        // A string with no slash gives an empty class, which the gate below rejects.
        val cls = c.substringAfter('/', "")
        // The class may start with a dot, the short form relative to the package; the message is
        // capped at 80 characters.
        require(PackageName.isValid(pkg) && cls.isNotEmpty() && cls.matches(Regex("^\\.?[A-Za-z_][A-Za-z0-9_$.]*$"))) {
            "not a component: ${c.take(80)}"
        }
        // Returned once valid, with a "$" (as in nested classes) escaped so the shell keeps it,
        // so callers can use the call inline in a command string.
        return c.replace("$", "\\$")
    }
}
