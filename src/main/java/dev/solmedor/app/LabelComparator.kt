/*
 * Orders DockApp items by label without regard to case.
 */
package dev.solmedor.app

import java.util.Comparator

/** Case-insensitive label sort. */
class LabelComparator : Comparator<DockApp> {
    override fun compare(a: DockApp, b: DockApp): Int {
        val la = a.label.lowercase()
        val lb = b.label.lowercase()
        // Both labels are lowercased first, so "apps" sorts before "Browser".
        return compareValues(la, lb)
    }
}
