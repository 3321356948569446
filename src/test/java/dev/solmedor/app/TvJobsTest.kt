package dev.solmedor.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.solmedor.core.testing.FakeTv
import dev.solmedor.standin.StandInTv
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class TvJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val tv = FakeTv.googleTv()
    private val standIn = StandInTv(tv)

    @After fun stop() = standIn.close()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun connect() {
        rule.onNodeWithText("Android TV / Google TV").performClick()
        rule.onNodeWithText("My TV is ready").performClick()
        idle(3_600)
        waitFor("No TV found yet")
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        rule.onNodeWithText("Connect").performClick()
    }

    @Test fun connectShowsTheReview() {
        connect()
        waitFor("Backup saved")
        rule.onNodeWithText("Ads & tracking (3)").assertExists()
        rule.onNodeWithText("Always kept").assertExists()
    }
}
