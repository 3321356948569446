/*
 * Lists four TV kinds, with NOT_SURE offered as its own choice.
 */
package dev.solmedor.core.flow

enum class TvKind { ANDROID_TV, FIRE_TV, SAMSUNG_LG, NOT_SURE }
