/*
 * Runs whole TV jobs through MainActivity against a StandInTv on the loopback host, backed by a
 * FakeTv: connecting with Allow, pairing, the failure screens, the backup, a tidy, the home-screen
 * handover, sharing logs and restoring. Each test starts a StandInTv from a FakeTv set up to
 * behave a certain way, drives the UI through Compose nodes and moves Robolectric's main looper on
 * so the app's timers fire. It then checks both the screens and the FakeTv's state. tv always
 * points at the FakeTv the current StandInTv serves, and stop closes that StandInTv after each
 * test.
 */
package dev.solmedor.app

import android.content.Intent
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.solmedor.app.data.Store
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.testing.FakeTv
import dev.solmedor.standin.StandInTv
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The jobs that need a TV, from MainActivity, against the stand-in TV on 127.0.0.1. */
@RunWith(AndroidJUnit4::class)
class TvJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Reassigned by start, so assertions read the FakeTv the running StandInTv serves.
     */
    private var tv = FakeTv.googleTv()
    /**
     * Null until start runs; stop closes it only if one was started.
     */
    private var standIn: StandInTv? = null
    /**
     * The six apps a default tidy turns off on this TV, which is why the review's button reads
     * "Turn off 6 apps".
     */
    private val picked = listOf("com.tcl.messagebox", "com.tcl.partnercustomizer", "com.google.android.feedback",
        "com.tcl.channelplus", "com.tcl.tv.tclchannel", "com.google.android.play.games")

    @After fun stop() { standIn?.close() }

    /**
     * Moves the main looper's clock on, running any timers due within that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Looks across all nodes by substring and returns false instead of failing when nothing
     * matches.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [text], moving the app's clock on by [stepMs] each round for its timers. */
    private fun waitFor(text: String, stepMs: Long = 50) {
        // A real-time cap of 30 s, separate from the looper clock being moved on.
        val end = System.currentTimeMillis() + 30_000
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed" }
            idle(stepMs)
            // Gives work on other threads real time between looper steps.
            Thread.sleep(10)
        }
    }

    /**
     * Scrolls the node into view first where it can; runCatching covers nodes that can't be
     * scrolled to.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Port 5555 by default; with null, tests read connectPort and pairPort back from the StandInTv
     * instead.
     */
    private fun start(fake: FakeTv = tv, port: Int? = 5555) = StandInTv(fake, port).also { tv = fake; standIn = it }

    private fun connect(kind: String = "Android TV / Google TV", tvOn: Boolean = true) {
        // With tvOn false no StandInTv is started, so whatever the test has listening on 5555 is
        // what the app meets.
        if (standIn == null && tvOn) start()
        click(kind)
        click("My TV is ready")
        // The field for a typed address appears only once the scan comes up empty.
        waitFor("No TV found yet")
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        click("Connect")
    }

    private fun tidy() {
        connect()
        // The button names the count, so this waits until all six picks are in place.
        waitFor("Turn off 6 apps")
        click("Turn off 6 apps")
    }

    @Test fun connectWaitsForAllowThenReviewsTheTv() {
        // Allow comes 2.5 s after connecting, long enough for the Press Allow screen to show
        // first.
        start().allowAfterMs = 2_500
        connect()
        waitFor("Press Allow on your TV")
        waitFor("Backup saved", stepMs = 5)
        rule.onNodeWithText("Ads & tracking (3)").assertExists()
        rule.onNodeWithText("Always kept").assertExists()
        rule.onNodeWithText("TCL Guard", substring = true).assertExists()
        // Reads the files the app wrote: the host is remembered and a backup is stored under the
        // TV's serial.
        val store = Store(rule.activity.filesDir)
        assertEquals(listOf("127.0.0.1"), store.knownTvs().map { it.host })
        assertNotNull(store.latestBackup("TCLG05TEST01"))

        // Unticking one pick drops the count to 5, and tapping the item described as "Voice
        // assistant" brings it back to 6.
        click("Play Games")
        waitFor("Turn off 5 apps")
        rule.onNodeWithContentDescription("Voice assistant").performClick()
        waitFor("Turn off 6 apps")
    }

    /** Android's service discovery finds [type] on 127.0.0.1 and resolves it to [port]. */
    private fun announce(type: String, port: Int) {
        // Waits until the app has started discovery for this type, since there are no listeners to
        // call before then.
        val nsd = shadowOf(rule.activity.getSystemService(NsdManager::class.java))
        while (nsd.getDiscoveryListeners(type).isNullOrEmpty()) idle(50)
        val info = NsdServiceInfo().apply { serviceName = "adb-TCLG05TEST01"; serviceType = type }
        nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(info) }
        // The resolved copy has the same name and type plus the loopback host and the given port.
        val resolved = NsdServiceInfo().apply {
            serviceName = info.serviceName; serviceType = type; host = InetAddress.getByName("127.0.0.1"); this.port = port
        }
        nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(resolved) }
    }

    @Test fun pairingWithTheCodeOnTheTvConnectsAndAWrongCodeIsRefused() {
        // No fixed port: the announced services carry the ports this StandInTv opened.
        val standIn = start(port = null)
        click("Android TV / Google TV")
        click("My TV is ready")
        announce("_adb-tls-connect._tcp", standIn.connectPort)
        announce("_adb-tls-pairing._tcp", standIn.pairPort)
        click("Wireless debugging is on")
        waitFor("Enter the code shown on your TV")
        val code = rule.onNodeWithContentDescription("Pairing code, 6 digits")
        // Sends whichever of the two codes the real one isn't, so the first try always fails.
        code.performTextInput(if (standIn.code == "000000") "111111" else "000000")
        click("Connect")
        waitFor("Pairing didn't work")
        // Clears the wrong code so the real one isn't typed after it.
        code.performTextClearance()
        code.performTextInput(standIn.code)
        click("Connect")
        waitFor("Backup saved")
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun deniedThenPortClosedAndBackStepsOutOfConnecting() {
        // The answer comes after 1.5 s, and it is a refusal.
        start().apply { allowAfterMs = 1_500; deny = true }
        connect()
        waitFor("Your TV said no", stepMs = 100)
        // Closing the StandInTv shuts its port, so the retry ends on the prompt to turn on
        // debugging.
        standIn!!.close()
        click("Try again")
        waitFor("Turn on Network debugging")
        // Back from that prompt returns to the scan, and a second Back returns to Get ready.
        back()
        waitFor("Looking for your TV")
        back()
        waitFor("Get your TV ready")
    }

    @Test fun aTvThatDoesNotAnswerIsUnreachable() {
        // A TV asleep on the network: its port takes no new connection, so the probe gets no answer.
        ServerSocket(5555, 1, InetAddress.getLoopbackAddress()).use {
            // Fills the listen backlog with connections that are never accepted, stopping at 5 or
            // at the first connect that times out, so the app's probe gets no answer instead of a
            // refusal.
            val queued = mutableListOf<Socket>()
            while (queued.size < 5) {
                val s = Socket()
                if (runCatching { s.connect(InetSocketAddress("127.0.0.1", 5555), 300) }.isFailure) break
                queued += s
            }
            // No StandInTv here: the socket above is what the app meets on 5555.
            connect(tvOn = false)
            waitFor("Can't reach 127.0.0.1")
            // Released only after the screen shows, so the backlog stayed full for the whole
            // attempt.
            queued.forEach { it.close() }
        }
    }

    @Test fun aTvWithNoListCanOnlyFinish() {
        // A TV that none of the app's lists fits, so the review only offers to finish.
        start(FakeTv.androidTv9())
        connect()
        waitFor("No tested list for this TV yet")
        click("Finish")
        waitFor("Check it's off")
    }

    @Test fun aTvThatAnswersOddlyShowsTheProblemDialog() {
        // getprop answers badly, which ends in the problem dialog rather than in another screen.
        start().tv.getpropBroken = true
        connect()
        waitFor("didn't answer the way solmedor expected")
        rule.onNodeWithText("Share logs").assertExists()
        click("OK")
        assertFalse(has("didn't answer the way solmedor expected"))
    }

    @Test fun aFailedBackupCanBeTriedAgain() {
        // The connection drops on the backup's settings list command; since the retry saves, that
        // drop doesn't happen again on the second try.
        start().tv.dropOnPrefix = "settings list"
        connect()
        waitFor("Try the backup again")
        click("Try the backup again")
        waitFor("Backup saved")
    }

    @Test fun tidyCarriesOnAfterADropThenTheHomeScreenAndDone() {
        // The connection drops while one pick is being disabled, yet all six still end up off.
        start().tv.dropOnPrefix = "pm disable-user --user 0 com.tcl.channelplus"
        tidy()
        // Back during a running tidy is ignored, so the tidy still goes on to the saving step.
        back()
        waitFor("Letting your TV save")
        waitFor("Get a cleaner home screen?", stepMs = 500)
        assertTrue(tv.disabled.containsAll(picked))
        rule.onNodeWithText("6 apps turned off").assertExists()
        // Tapping YouTube Music leaves it out of the apps handed to the new home screen, as the
        // command check below shows.
        click("YouTube Music")
        click("Get the cleaner home screen")
        waitFor("Your home screen now shows just your apps.", stepMs = 500)
        // Home is now the new launcher, and the stock launcher is disabled.
        assertEquals("com.sybetec.tvhome/.MainActivity", tv.home())
        assertTrue("com.google.android.apps.tv.launcherx" in tv.disabled)
        assertTrue(tv.commands.any { it.endsWith("--es apps com.netflix.ninja,com.google.android.youtube.tv") })
        click("Continue")

        waitFor("MB of memory freed")
        rule.onNodeWithText("New home screen is on").assertExists()
        click("Check it's off")
        waitFor("Debugging is still on")
        click("Share logs")
        // Sharing goes through a chooser; the intent it wraps carries a stream URI under the app's
        // files authority.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("dev.solmedor.app.files", uri.authority)
        val shared = File(rule.activity.cacheDir, "share/solmedor-log.txt").readText()
        assertTrue(shared.contains("DISABLE DONE com.tcl.messagebox"))
        // The log holds the actions but neither the TV's serial nor its host.
        assertFalse(shared.contains("TCLG05TEST01") || shared.contains("127.0.0.1"))

        // Restore turns every app back on, puts the stock home screen back and uninstalls the new
        // launcher.
        click("↻  Restore everything")
        waitFor("Everything is back the way it was", stepMs = 500)
        assertTrue(tv.disabled.isEmpty())
        assertEquals("com.google.android.apps.tv.launcherx/.MainActivity", tv.home())
        assertFalse("com.sybetec.tvhome" in tv.installed)
        // With the StandInTv closed, the check finds debugging off.
        standIn!!.close()
        click("Check it's off")
        waitFor("Debugging is off")
        click("Start over")
        waitFor("Hi! What TV do you have?")
    }

    @Test fun anUndoListTheTvCantWriteStopsToBeSafe() {
        // The TV can't write the undo list, so the tidy stops before its first disable and no pick
        // ends up off.
        start().tv.mirrorWritable = false
        tidy()
        waitFor("solmedor stopped to be safe")
        rule.onNodeWithText("Keep what was done and continue").assertExists()
        rule.onNodeWithText("Share logs").assertExists()
        assertTrue(tv.disabled.intersect(picked.toSet()).isEmpty())
        click("↻  Restore everything")
        waitFor("Check it's off")
    }

    private fun toHomeScreen() {
        tidy()
        waitFor("Get a cleaner home screen?", stepMs = 500)
    }

    @Test fun homeScreenProblemsOfferTryAgainAndReplace() {
        // First the install fails for storage; then an incompatible copy is already there and
        // Replace is offered; then the install succeeds.
        start().tv.installAnswer = "Failure [INSTALL_FAILED_INSUFFICIENT_STORAGE]"
        toHomeScreen()
        click("Get the cleaner home screen")
        waitFor("The home screen didn't install")
        tv.installAnswer = "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE]"
        // Puts the launcher on the TV, as the incompatible-update answer implies.
        tv.installed += "com.sybetec.tvhome"
        click("Try again")
        waitFor("Another copy of this home screen")
        tv.installAnswer = "Success"
        click("Replace it")
        waitFor("Your home screen now shows just your apps.", stepMs = 500)
        assertEquals("com.sybetec.tvhome/.MainActivity", tv.home())
    }

    @Test fun theSetupAppGrabbingHomeCanBeTurnedOff() {
        start()
        // The setup app takes Home once the stock launcher is off, until that launcher is turned back on.
        val watcher = thread(isDaemon = true) {
            var phase = 0
            while (phase < 2) {
                // Copies the commands and changes the flag while holding tv's monitor.
                synchronized(tv) {
                    val cmds = tv.commands.toList()
                    if (phase == 0 && "pm disable-user --user 0 com.google.android.apps.tv.launcherx" in cmds) { tv.wraithBeatsPreference = true; phase = 1 }
                    if (phase == 1 && "pm enable com.google.android.apps.tv.launcherx" in cmds) { tv.wraithBeatsPreference = false; phase = 2 }
                }
                // Polls every millisecond until both phases have passed.
                Thread.sleep(1)
            }
        }
        toHomeScreen()
        click("Get the cleaner home screen")
        waitFor("setup app grabbed Home", stepMs = 500)
        // Waits at most 1 s for the watcher, which ends once the launcher has been turned back on.
        watcher.join(1_000)
        // This choice comes before the button that turns off the setup app.
        click("My TV is plugged in with a network cable")
        click("Turn off the setup app and try again")
        waitFor("Your home screen now shows just your apps.", stepMs = 500)
        assertTrue("com.google.android.tungsten.setupwraith" in tv.disabled)
    }

    @Test fun skippingTheHomeScreenEndsOnDone() {
        start()
        toHomeScreen()
        // Declining the new home screen goes straight to the summary and then to done.
        click("No thanks, keep my home screen")
        waitFor("6 apps turned off")
        waitFor("Check it's off")
    }

    @Test fun restoreATvUndoesAnEarlierRun() {
        start()
        runBlocking {
            // Disables the picks directly, logging to the store's action log for this TV's serial,
            // with no wait after; restore must find and undo this earlier run.
            Debloater(tv, Store(rule.activity.filesDir).actionLog("TCLG05TEST01"), {}).run(picked, emptySet(), emptySet()) {}
        }
        assertTrue(tv.disabled.containsAll(picked))
        click("↻  Restore a TV")
        rule.onNodeWithText("Let's reconnect to your TV").assertExists()
        click("My TV is ready")
        waitFor("No TV found yet")
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        click("Connect")
        waitFor("back the way it was")
        click("↻  Restore everything")
        // The count of 6 matches the six apps disabled above.
        waitFor("Everything is back the way it was: 6 apps on", stepMs = 500)
        assertTrue(tv.disabled.isEmpty())
    }
}
