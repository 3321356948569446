/*
 * Names the eight steps of the flow, from WELCOME through DONE.
 */
package dev.solmedor.core.flow

enum class Step { WELCOME, UNSUPPORTED, GET_READY, CONNECT, REVIEW, TIDYING, HOME_SCREEN, DONE }
