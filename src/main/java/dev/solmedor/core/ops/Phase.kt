/*
 * Names three phases, INTENT, DONE and FAILED, carrying no data.
 */
package dev.solmedor.core.ops

enum class Phase { INTENT, DONE, FAILED }
