/*
 * Holds two fixed composable lambdas, each emitting one text label inside a RowScope, such as a
 * button's content.
 */
package dev.solmedor.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsApp {
  internal val shareLogsText: @Composable RowScope.() -> Unit = {
    Text("Share logs")
  }

  internal val okText: @Composable RowScope.() -> Unit = {
    Text("OK")
  }
}
