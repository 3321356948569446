/*
 * Runs the TV connect wizard: reduce takes the current ConnectState and one ConnectEvent and
 * returns the next state, so the caller keeps the state and feeds each event through it. Scan
 * reports build up through mergeInto. A pick or a typed IPv4 address (checked by isIp) moves to
 * Connecting. Result events go to onResult, which turns each Attempt outcome into the next screen.
 * Events that don't fit the current state return it unchanged.
 */
package dev.solmedor.core.flow

/**
 * The connect wizard as one pure reducer: fold an event into the next state.
 */
object ConnectMachine {

    /**
     * Most events only act in certain states and otherwise hit an else branch that returns the
     * input state, so a late event such as Found after Connected is ignored.
     */
    fun reduce(state: ConnectState, event: ConnectEvent): ConnectState = when (event) {
        // StartScan and Back both restart with a Scanning built from its defaults, dropping any
        // TVs found so far.
        ConnectEvent.StartScan -> ConnectState.Scanning()
        ConnectEvent.Back -> ConnectState.Scanning()

        is ConnectEvent.Found -> when (state) {
            is ConnectState.Scanning -> {
                val merged = mergeInto(state.found, event.tv)
                // After an UNREACHABLE result for a named TV, lookingFor holds that name, and the
                // first reachable TV with the same name ends the scan by connecting to it.
                val pick = state.lookingFor?.let { name ->
                    merged.firstOrNull { it.name == name && it.reachable }
                }
                if (pick != null) ConnectState.Connecting(pick) else state.copy(found = merged)
            }
            is ConnectState.NothingFound -> ConnectState.Scanning(listOf(event.tv))
            is ConnectState.TurnOnDebugging ->
                if (event.tv.host == state.tv.host && event.tv.tlsPort != null) {
                    // Only a report for the same host that now has a TLS port moves on to pairing;
                    // anything else keeps the prompt.
                    ConnectState.Pairing(state.tv.merge(event.tv))
                } else {
                    state
                }
            is ConnectState.Pairing ->
                if (event.tv.host == state.tv.host) {
                    state.copy(tv = state.tv.merge(event.tv))
                } else {
                    state
                }
            else -> state
        }

        // A scan that found nothing ends in NothingFound; otherwise the list stays on screen and
        // is marked done.
        ConnectEvent.ScanDone -> when (state) {
            is ConnectState.Scanning ->
                if (state.found.isEmpty()) {
                    ConnectState.NothingFound()
                } else {
                    state.copy(done = true)
                }
            else -> state
        }

        is ConnectEvent.Pick -> ConnectState.Connecting(event.tv)

        is ConnectEvent.TypedIp -> {
            val ip = event.text.trim()
            if (isIp(ip)) {
                ConnectState.Connecting(FoundTv(host = ip))
            } else {
                ConnectState.NothingFound(badIp = true)
            }
        }

        ConnectEvent.AwaitingAllow -> when (state) {
            is ConnectState.Connecting -> ConnectState.PressAllow(state.tv)
            else -> state
        }
        ConnectEvent.AllowRetryAvailable -> when (state) {
            is ConnectState.PressAllow -> state.copy(canRetry = true)
            else -> state
        }
        ConnectEvent.Retry -> when (state) {
            is ConnectState.PressAllow -> ConnectState.Connecting(state.tv)
            is ConnectState.Denied -> ConnectState.Connecting(state.tv)
            is ConnectState.Failed -> ConnectState.Connecting(state.tv)
            is ConnectState.TurnOnDebugging -> ConnectState.Connecting(state.tv)
            is ConnectState.Unreachable -> ConnectState.Connecting(state.tv)
            else -> state
        }

        is ConnectEvent.SubmitCode -> when (state) {
            is ConnectState.Pairing -> {
                // Non-digits are removed first, so "123 456" becomes "123456" and passes the
                // length check.
                val code = event.code.filter(Char::isDigit)
                // A port typed with the code takes precedence over the one already known for the
                // TV.
                val port = event.pairPort ?: state.tv.pairPort
                // Checks run in order and only the first failure is shown; when all pass, the port
                // is stored, the error is cleared and busy stays set until a Result arrives.
                when {
                    code.length != 6 -> state.copy(error = "The code has 6 digits.")
                    port !in 1..65535 ->
                        state.copy(
                            error = "Type the port shown after the IP address on your TV.",
                        )
                    state.tv.tlsPort == null ->
                        state.copy(
                            error = "Your TV isn't showing Wireless debugging any more. " +
                                "Open it again.",
                        )
                    else -> state.copy(tv = state.tv.copy(pairPort = port), error = null, busy = true)
                }
            }
            else -> state
        }

        is ConnectEvent.Result -> onResult(state, event)
    }

    /**
     * Results only apply during Connecting, PressAllow or Pairing; in any other state they are
     * dropped.
     */
    private fun onResult(state: ConnectState, e: ConnectEvent.Result): ConnectState {
        val tv = when (state) {
            is ConnectState.Connecting -> state.tv
            is ConnectState.PressAllow -> state.tv
            is ConnectState.Pairing -> state.tv
            else -> return state
        }
        // While pairing, every outcome except CONNECTED stays on the pairing screen with an error
        // and busy cleared, so the code can be typed again.
        if (state is ConnectState.Pairing) {
            return when (e.attempt) {
                Attempt.CONNECTED -> ConnectState.Connected(tv)
                else -> state.copy(
                    error = e.message ?: "Pairing didn't work. Check the code and try again.",
                    busy = false,
                )
            }
        }
        return when (e.attempt) {
            Attempt.CONNECTED -> ConnectState.Connected(tv)
            // When no TLS port is known yet, the user is asked to turn on debugging, and a later
            // Found with a TLS port moves on to Pairing.
            Attempt.PORT_CLOSED ->
                if (tv.tlsPort != null) {
                    ConnectState.Pairing(tv)
                } else {
                    ConnectState.TurnOnDebugging(tv)
                }
            // A named TV is searched for again by scanning; a TV known only by address goes
            // straight to Unreachable.
            Attempt.UNREACHABLE ->
                if (tv.name != null) ConnectState.Scanning(lookingFor = tv.name)
                else ConnectState.Unreachable(tv)
            Attempt.DENIED -> ConnectState.Denied(tv)
            Attempt.ALLOW_TIMED_OUT -> ConnectState.PressAllow(tv, true)
            Attempt.FAILED ->
                ConnectState.Failed(tv, e.message ?: "Something went wrong.")
        }
    }

    /** A TV can be reached over the legacy port or over TLS. */
    private val FoundTv.reachable: Boolean
        get() = legacyOpen || tlsPort != null

    private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    /** A literal IPv4 address (not a hostname). */
    fun isIp(s: String): Boolean {
        val m = IPV4.matchEntire(s.trim()) ?: return false
        return m.groupValues.drop(1).all { it.toInt() in 0..255 }
    }

    private fun mergeInto(list: List<FoundTv>, tv: FoundTv): List<FoundTv> {
        val idx = list.indexOfFirst { it.host == tv.host }
        // toMutableList builds a new list before the entry is replaced, so the previous state's
        // list is left unchanged.
        val merged =
            if (idx < 0) list + tv else list.toMutableList().also { it[idx] = it[idx].merge(tv) }
        // reachable first, named before numbers, alphabetical
        return merged.sortedWith(
            compareByDescending<FoundTv> { it.reachable }
                .thenBy { it.name == null }
                .thenBy { it.title.lowercase() },
        )
    }
}
