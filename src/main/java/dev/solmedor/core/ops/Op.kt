/*
 * A fixed enum of six operation kinds.
 */
package dev.solmedor.core.ops

enum class Op { DISABLE, ENABLE, INSTALL, UNINSTALL, SET_HOME, SETTING }
