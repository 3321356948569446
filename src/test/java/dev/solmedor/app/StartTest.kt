/*
 * Drives MainActivity's first screens through Compose test nodes under Robolectric. It checks that
 * each TV kind leads to its own instructions, that system Back steps back and finishes the
 * activity only from the welcome screen, and that a typed address that isn't a valid IP marks the
 * field.
 */
package dev.solmedor.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Substring match, so long texts are found by a part of them.
     */
    private fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    /**
     * Goes through onBackPressedDispatcher on the UI thread, the same path the system Back button
     * takes.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun eachTvKindLeadsToItsScreen() {
        shows("Hi! What TV do you have?")
        click("Android TV / Google TV")
        shows("Get your TV ready")
        // Android TV and "Not sure" both show the About path under System; Fire TV shows its own
        // path under My Fire TV.
        shows("Settings › System › About")
        back()
        click("Amazon Fire TV")
        shows("Settings › My Fire TV › About")
        back()
        click("Not sure")
        shows("Settings › System › About")
        back()
        click("Samsung or LG")
        // Samsung or LG leads to a dead end whose own Back button returns to the welcome screen.
        shows("Samsung and LG TVs can't be tidied")
        click("Back")
        shows("Hi! What TV do you have?")
    }

    @Test fun androidBackClosesTheAppOnlyOnTheWelcomeScreen() {
        click("Android TV / Google TV")
        back()
        shows("Hi! What TV do you have?")
        // Back from Get ready returns to welcome without finishing; only the second Back, on
        // welcome, finishes the activity.
        assertFalse(rule.activity.isFinishing)
        back()
        assertTrue(rule.activity.isFinishing)
    }

    @Test fun aTypedAddressThatIsNoIpMarksTheField() {
        click("Android TV / Google TV")
        click("My TV is ready")
        // Moves the main looper 3.6 s on so the app's timers run far enough for the nothing-found
        // screen and its address field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_600))
        shows("No TV found yet")
        // 300 is past the 255 an octet can hold, so the address is refused.
        rule.onNode(hasSetTextAction()).performTextInput("10.0.0.300")
        click("Connect")
        shows("That doesn't look like 192.168.1.5")
    }
}
