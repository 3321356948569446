/*
 * Pairs a package name with its label; HomeState.Offer holds a list of these as its options.
 */
package dev.solmedor.app

data class DockApp(val pkg: String, val label: String)
