/*
 * Tests the two reducers, ConnectMachine and WizardReducer, by folding events over a starting
 * state and comparing the state that results. The connect tests cover scanning, typed addresses,
 * waiting for Allow, the screen each Attempt leads to, looking again for a TV by name, and
 * pairing. The wizard tests cover choosing a kind, connecting, restoring, how a tidy ends and what
 * Back does.
 */
package dev.solmedor.core

import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectMachine
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.flow.Wizard
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.flow.WizardReducer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FlowTest {
    private val tv = FoundTv("192.168.1.5", name = "Living room")
    /**
     * Applies the events left to right, each one given the state the previous one returned.
     */
    private fun reduce(s: ConnectState, vararg e: ConnectEvent) = e.fold(s, ConnectMachine::reduce)

    @Test fun scanEndsWithTheFoundListOrNothingFound() {
        // A scan that finds nothing ends in NothingFound; a scan with one TV stays in Scanning,
        // with done set and the list kept.
        assertEquals(ConnectState.NothingFound(), reduce(ConnectState.Scanning(), ConnectEvent.ScanDone))
        val found = reduce(ConnectState.Scanning(), ConnectEvent.Found(tv), ConnectEvent.ScanDone)
        assertEquals(ConnectState.Scanning(listOf(tv), done = true), found)
    }

    @Test fun typedAddressConnectsOrMarksTheField() {
        // Spaces are trimmed before the check; 300 is no valid octet, so NothingFound marks the
        // field.
        assertEquals(ConnectState.Connecting(FoundTv("10.0.0.7")), reduce(ConnectState.Scanning(), ConnectEvent.TypedIp(" 10.0.0.7 ")))
        assertEquals(ConnectState.NothingFound(badIp = true), reduce(ConnectState.Scanning(), ConnectEvent.TypedIp("10.0.0.300")))
    }

    @Test fun pressAllowOffersRetryAndTimesOut() {
        // AwaitingAllow and then AllowRetryAvailable give PressAllow with retry; an Allow timeout
        // lands there too, and Retry goes back to Connecting.
        val waiting = reduce(ConnectState.Connecting(tv), ConnectEvent.AwaitingAllow, ConnectEvent.AllowRetryAvailable)
        assertEquals(ConnectState.PressAllow(tv, canRetry = true), waiting)
        assertEquals(ConnectState.PressAllow(tv, true), reduce(ConnectState.Connecting(tv), ConnectEvent.Result(Attempt.ALLOW_TIMED_OUT)))
        assertEquals(ConnectState.Connecting(tv), reduce(waiting, ConnectEvent.Retry))
    }

    @Test fun resultsLeadToTheirScreens() {
        val c = ConnectState.Connecting(tv)
        assertEquals(ConnectState.Connected(tv), reduce(c, ConnectEvent.Result(Attempt.CONNECTED)))
        assertEquals(ConnectState.Denied(tv), reduce(c, ConnectEvent.Result(Attempt.DENIED)))
        // With no message given, FAILED falls back to the generic text.
        assertEquals(ConnectState.Failed(tv, "Something went wrong."), reduce(c, ConnectEvent.Result(Attempt.FAILED)))
        assertEquals(ConnectState.TurnOnDebugging(tv), reduce(c, ConnectEvent.Result(Attempt.PORT_CLOSED)))
        val tls = tv.copy(tlsPort = 37000)
        // A closed port means "turn on debugging", unless the TV has a TLS port, in which case it
        // goes to pairing.
        assertEquals(ConnectState.Pairing(tls), reduce(ConnectState.Connecting(tls), ConnectEvent.Result(Attempt.PORT_CLOSED)))
    }

    @Test fun anUnreachableNamedTvIsLookedForAgainByName() {
        val bare = FoundTv("10.0.0.9")
        // A TV with no name stops at Unreachable; one with a name goes back to scanning for that
        // name, and the TV found again at a new host is connected to at once.
        assertEquals(ConnectState.Unreachable(bare), reduce(ConnectState.Connecting(bare), ConnectEvent.Result(Attempt.UNREACHABLE)))
        val looking = reduce(ConnectState.Connecting(tv), ConnectEvent.Result(Attempt.UNREACHABLE))
        assertEquals(ConnectState.Scanning(lookingFor = "Living room"), looking)
        val moved = tv.copy(host = "192.168.1.9", legacyOpen = true)
        assertEquals(ConnectState.Connecting(moved), reduce(looking, ConnectEvent.Found(moved)))
    }

    @Test fun pairingChecksTheCodeThenGoesBusyAndAFailureLetsItBeSentAgain() {
        val pairing = ConnectState.Pairing(tv.copy(tlsPort = 37000))
        // Length is checked before the port: "123" fails on length even with a port, and six
        // digits with no port asks for the port.
        assertEquals("The code has 6 digits.", (reduce(pairing, ConnectEvent.SubmitCode("123", 40000)) as ConnectState.Pairing).error)
        assertEquals("Type the port shown after the IP address on your TV.", (reduce(pairing, ConnectEvent.SubmitCode("123456", null)) as ConnectState.Pairing).error)
        // "123 456" passes, so spaces don't count toward the six digits; the given port is stored
        // on the TV and the state goes busy.
        val busy = reduce(pairing, ConnectEvent.SubmitCode("123 456", 40000)) as ConnectState.Pairing
        assertEquals(true, busy.busy)
        assertEquals(40000, busy.tv.pairPort)
        // A failure's message becomes the error and busy is cleared, so the code can be sent
        // again.
        val failed = reduce(busy, ConnectEvent.Result(Attempt.FAILED, "wrong code")) as ConnectState.Pairing
        assertEquals(ConnectState.Pairing(busy.tv, error = "wrong code", busy = false), failed)
    }

    @Test fun debuggingPromptMovesToPairingOnlyForATlsAnnouncementOfTheSameHost() {
        val prompt = ConnectState.TurnOnDebugging(tv)
        // A TLS announcement from another host leaves the prompt as it is; one from the same host
        // moves to pairing with its port.
        assertEquals(prompt, reduce(prompt, ConnectEvent.Found(FoundTv("10.1.1.1", tlsPort = 1))))
        assertEquals(ConnectState.Pairing(tv.copy(tlsPort = 37001)), reduce(prompt, ConnectEvent.Found(FoundTv(tv.host, tlsPort = 37001))))
    }

    /**
     * Folds over a nullable Wizard: once a reduce gives null, later events leave it null.
     */
    private fun wizard(s: Wizard, vararg e: WizardEvent) = e.fold(s as Wizard?) { w, ev -> w?.let { WizardReducer.reduce(it, ev) } }

    @Test fun choosingAKindLeadsToGetReadyOrUnsupported() {
        assertEquals(Step.UNSUPPORTED, wizard(Wizard(), WizardEvent.Choose(TvKind.SAMSUNG_LG))!!.step)
        assertEquals(Wizard(Step.GET_READY, TvKind.FIRE_TV), wizard(Wizard(), WizardEvent.Choose(TvKind.FIRE_TV)))
        // Samsung or LG leads to UNSUPPORTED and Fire TV to GET_READY with the kind kept; Back
        // from UNSUPPORTED returns to the starting Wizard.
        assertEquals(Wizard(), wizard(Wizard(), WizardEvent.Choose(TvKind.SAMSUNG_LG), WizardEvent.Back))
    }

    @Test fun connectConfirmsTheKindAndRestoreGoesStraightToDone() {
        val connect = Wizard(Step.CONNECT, TvKind.FIRE_TV)
        // The flag, not the kind chosen earlier, decides the kind: false gives ANDROID_TV even
        // after FIRE_TV was chosen, and true gives FIRE_TV.
        assertEquals(Wizard(Step.REVIEW, TvKind.ANDROID_TV), wizard(connect, WizardEvent.Connected(false)))
        assertEquals(Wizard(Step.REVIEW, TvKind.FIRE_TV), wizard(connect.copy(kind = null), WizardEvent.Connected(true)))
        // In restore mode a connection skips the review and goes straight to DONE.
        val restore = wizard(Wizard(), WizardEvent.RestoreTapped, WizardEvent.Ready, WizardEvent.Connected(false))!!
        assertEquals(Step.DONE to Mode.RESTORE, restore.step to restore.mode)
    }

    @Test fun aTidyEndsOnHomeScreenDoneOrStaysStopped() {
        val tidying = wizard(Wizard(Step.REVIEW, TvKind.ANDROID_TV), WizardEvent.StartTidy)!!
        assertEquals(Wizard(Step.TIDYING, TvKind.ANDROID_TV, busy = true), tidying)
        // TidyEnded(false, true) leads to HOME_SCREEN for Android TV but to DONE for Fire TV;
        // TidyEnded(true, false) stays on TIDYING and only clears busy.
        assertEquals(Step.HOME_SCREEN, wizard(tidying, WizardEvent.TidyEnded(false, true))!!.step)
        assertEquals(Step.DONE, wizard(tidying.copy(kind = TvKind.FIRE_TV), WizardEvent.TidyEnded(false, true))!!.step)
        assertEquals(tidying.copy(busy = false), wizard(tidying, WizardEvent.TidyEnded(true, false)))
    }

    @Test fun backNeverLeavesARunningTidyAndEndsOnlyAtWelcome() {
        val busy = Wizard(Step.TIDYING, busy = true)
        // While a tidy is busy, Back, RestoreTapped and StartOver all leave the state unchanged.
        assertEquals(busy, wizard(busy, WizardEvent.Back, WizardEvent.RestoreTapped, WizardEvent.StartOver))
        // Once not busy, Back from TIDYING goes to DONE, from CONNECT to GET_READY, and from the
        // starting Wizard it gives null.
        assertEquals(Step.DONE, wizard(busy.copy(busy = false), WizardEvent.Back)!!.step)
        assertEquals(Step.GET_READY, wizard(Wizard(Step.CONNECT), WizardEvent.Back)!!.step)
        assertNull(wizard(Wizard(), WizardEvent.Back))
    }
}
