package dev.solmedor.app

/**
 * The Home screen's live state.
 *
 *  * [Installed] — the home app is in place.
 *  * [Offer] — pick from [Offer.options]; [chosen] lists the picked ones.
 *  * [Running] — the change is under way.
 *  * [Problem] — something stopped it: [message] says what happened,
 *    [action] is the offered next step, if any, and [rescue] lists the
 *    apps to bring back.
 */
sealed interface HomeState {
    data object Installed : HomeState
    /**
     * Entries in chosen are matched against DockApp.pkg, so two options sharing a label stay
     * distinct.
     */
    data class Offer(
        val options: List<DockApp> = emptyList(),
        /** Package names of the chosen options. */
        val chosen: List<String> = emptyList(),
    ) : HomeState
    data object Running : HomeState
    /**
     * Both action and rescue default to empty, so a Problem may offer nothing beyond its message.
     */
    data class Problem(
        val message: String,
        val worried: Boolean = false,
        val action: HomeAction? = null,
        val rescue: List<String> = emptyList(),
    ) : HomeState
}
