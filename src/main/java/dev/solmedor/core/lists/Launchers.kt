package dev.solmedor.core.lists

/** Home screen apps: the stock launchers a handover may replace, and every app that can hold Home. */
object Launchers {
    val KNOWN_STOCK = setOf(
        "com.google.android.apps.tv.launcherx",
        "com.google.android.tvlauncher",
        "com.google.android.leanbacklauncher",
    )

    // Our own launcher and the setup app also claim Home; the handover deals with them.
    private val OTHER_HOME = setOf("com.sybetec.tvhome", "com.google.android.tungsten.setupwraith")

    /** A list never turns these off: the TV would be left without a home screen. */
    fun isHomeApp(pkg: String): Boolean = pkg in KNOWN_STOCK || pkg in OTHER_HOME
}
