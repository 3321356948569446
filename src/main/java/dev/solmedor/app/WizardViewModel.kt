/*
 * Drives the TV clean-up wizard. Calls from the screens become WizardEvent or ConnectEvent values,
 * the pure reducers in WizardReducer and ConnectMachine choose the next state, and that state is
 * written into the single UiState flow before any work for the new step starts. Connecting fills
 * in the backend, shell, found TV, snapshot and action log. The later review, tidy, home-screen,
 * done and restore coroutines all read these values. Every command sent to the TV holds tvLock,
 * and a lost session is marked by setting shell to null, so the next operation calls reconnect()
 * first.
 */
package dev.solmedor.app

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.solmedor.app.data.KnownTv
import dev.solmedor.app.data.Store
import dev.solmedor.app.data.Trace
import dev.solmedor.app.net.Backend
import dev.solmedor.app.net.DemoBackend
import dev.solmedor.core.flow.Attempt
import dev.solmedor.core.flow.ConnectEvent
import dev.solmedor.core.flow.ConnectMachine
import dev.solmedor.core.flow.ConnectState
import dev.solmedor.core.flow.FoundTv
import dev.solmedor.core.flow.Mode
import dev.solmedor.core.flow.Step
import dev.solmedor.core.flow.TvKind
import dev.solmedor.core.flow.WizardEvent
import dev.solmedor.core.flow.WizardReducer
import dev.solmedor.core.lists.AppLabels
import dev.solmedor.core.lists.DebloatList
import dev.solmedor.core.lists.Group
import dev.solmedor.core.lists.Grouping
import dev.solmedor.core.lists.Launchers
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.lists.ListEntry
import dev.solmedor.core.lists.ModelMatcher
import dev.solmedor.core.lists.Protected
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.DebloatOutcome
import dev.solmedor.core.ops.Debloater
import dev.solmedor.core.ops.Finisher
import dev.solmedor.core.ops.HandoverOutcome
import dev.solmedor.core.ops.LauncherHandover
import dev.solmedor.core.ops.PkgResult
import dev.solmedor.core.ops.RestoreOutcome
import dev.solmedor.core.ops.Restorer
import dev.solmedor.core.ops.TvConnectionLost
import dev.solmedor.core.ops.TvReader
import dev.solmedor.core.ops.TvShell
import dev.solmedor.core.ops.TvSnapshot
import dev.solmedor.core.ops.WraithCheck
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns every piece of state the wizard touches and keeps the app out of the flow. The movement
 * rules live in solmedor-core, [WizardReducer] and [ConnectMachine]; this class runs work between
 * events and translates what happens back into events.
 */
class WizardViewModel(
    private val store: Store,
    internal val trace: Trace,
    internal val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
    private val launcherApk: () -> ByteArray?,
) : ViewModel() {

    /**
     * The single UI state. Every change goes through update, so the whole UiState is replaced as
     * one value, and screens read it through ui.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()
    /**
     * The dock chosen at the last install, reused by RETRY and REPLACE_COPY once the home state is
     * no longer an Offer.
     */
    internal var lastDock: List<String> = emptyList()

    // Live TV state, none of which a recomposition is allowed to touch.
    private var backend: Backend? = null
    /**
     * Null means there is no live session. prepareReview, runTidy, runHome and restoreEverything
     * treat null as the cue to call reconnect() before talking to the TV.
     */
    internal var shell: TvShell? = null
    /**
     * The TV last linked. reconnect() uses its host and rewrites it when a lookup by name finds
     * the TV at a new address.
     */
    private var found: FoundTv? = null
    /**
     * Read once right after linking. It is the baseline for the backup, the tidy protection set,
     * the dock offer, launcherPossible and the freed-memory measure. disconnect() clears it.
     */
    private var snapshot: TvSnapshot? = null
    /**
     * The per-serial action log opened in onLinked. The tidy, home-screen and restore paths all
     * return early while it is null.
     */
    private var log: ActionLog? = null
    /**
     * The matched list, set by loadLabels or prepareReview. Its keep set feeds the tidy run, and
     * its id appears in exported logs.
     */
    private var list: DebloatList? = null
    /**
     * Each of these jobs is cancelled before it is replaced, so only one scan, one connect or pair
     * attempt, and one Allow timer is tracked at a time.
     */
    private var scanJob: Job? = null
    private var connectJob: Job? = null
    private var allowTimer: Job? = null

    /** One TV conversation at a time, whichever operation it belongs to. */
    private val tvLock = Mutex()

    // ---- Wizard movement ----

    private fun wizard(e: WizardEvent) {
        // Read fresh on each call, so every event is applied against whatever the last update
        // left.
        val before = _ui.value.wizard
        // A null from the reducer means the event is not valid from this step. The event is
        // dropped with no trace line.
        val after = WizardReducer.reduce(before, e) ?: return
        // An unchanged state also stops here, so a no-op event writes nothing, traces nothing and
        // runs no entry work.
        if (after == before) return
        trace.line("wizard ${before.step} -> ${after.step} (${e::class.simpleName})")
        _ui.update { it.copy(wizard = after) }
        // Entry work runs only when the step itself changes. A change to other wizard fields only
        // updates state.
        if (before.step != after.step) onEnter(after.step, before.step)
    }

    /**
     * Work that belongs to arriving somewhere. Called after the state already moved, so a screen
     * never renders one step ahead of its work.
     */
    private fun onEnter(step: Step, from: Step) {
        // Steps not listed have no entry work. Their work is started by public calls such as
        // startTidy or installHome.
        when (step) {
            Step.CONNECT -> {
                // Coming back from review keeps the live shell instead of scanning again.
                if (!(from == Step.REVIEW && shell != null)) connect(ConnectEvent.StartScan)
            }
            // Returning to WELCOME tears down the connection and resets every part of UiState
            // except the wizard.
            Step.WELCOME -> disconnect()
            Step.DONE -> enterDone()
            Step.HOME_SCREEN -> enterHome()
            else -> Unit
        }
    }

    fun choose(kind: TvKind) = wizard(WizardEvent.Choose(kind))
    fun restoreTapped() = wizard(WizardEvent.RestoreTapped)
    fun ready() = wizard(WizardEvent.Ready)
    fun startOver() = wizard(WizardEvent.StartOver)
    fun toDone() = wizard(WizardEvent.ToDone)
    fun dismissProblem() = _ui.update { it.copy(problem = null) }

    /** Returns whether the back press was handled here. */
    fun back(): Boolean {
        // Taken once, so both checks below see the same state.
        val s = _ui.value

        // While connecting, back belongs to the connect machine.
        val connect = s.connect
        // Scanning and Connected are left to the wizard, so back from a scan or after linking
        // moves the wizard step. Every other connect state, such as Connecting, Pairing or
        // PressAllow, is stepped back by ConnectMachine instead.
        if (s.wizard.step == Step.CONNECT && connect !is ConnectState.Scanning && connect !is ConnectState.Connected) {
            connect(ConnectEvent.Back)
            return true
        }

        // The reducer is asked first without applying anything. A null answer returns false, so
        // the caller handles back itself.
        val next = WizardReducer.reduce(s.wizard, WizardEvent.Back) ?: return false
        // disconnect runs before wizard(), so onEnter then sees a null shell and starts a new scan
        // instead of keeping the old session.
        if (s.wizard.step == Step.REVIEW && next.step == Step.CONNECT) {
            // Leaving review drops the connection and everything review showed.
            disconnect()
            _ui.update { it.copy(review = ReviewState()) }
        }
        // Applied through wizard() rather than using next directly, so tracing and onEnter happen
        // as for any other event.
        wizard(WizardEvent.Back)
        return true
    }

    // ---- Connecting ----

    fun connect(e: ConnectEvent) {
        val before = _ui.value.connect
        val after = ConnectMachine.reduce(before, e)
        // StartScan is let through even when the state does not change, so asking to rescan while
        // already Scanning still restarts the scan.
        if (after == before && e !is ConnectEvent.StartScan) return
        // Only a change of state class is traced. Updates inside one state, such as a busy flag,
        // stay out of the log.
        if (after::class != before::class) {
            trace.line("connect ${before::class.simpleName} -> ${after::class.simpleName}")
        }
        _ui.update { it.copy(connect = after) }
        val isScanning = after is ConnectState.Scanning
        // Moving to any state other than Scanning stops the running scan job.
        if (!isScanning) scanJob?.cancel()
        // A scan starts on entering Scanning or on an explicit restart, never again while one runs.
        if (isScanning && (e is ConnectEvent.StartScan || e is ConnectEvent.Back || before !is ConnectState.Scanning)) {
            startScan()
        }
        // A connect attempt starts on entering Connecting, or when Connecting switches to a
        // different TV. startConnect cancels any earlier attempt.
        if (after is ConnectState.Connecting && (before !is ConnectState.Connecting || before.tv != after.tv)) {
            startConnect(after.tv)
        }
        // The code is taken from the event, so a busy Pairing state may only be reached through a
        // SubmitCode event.
        if (after is ConnectState.Pairing && after.busy && (before !is ConnectState.Pairing || !before.busy)) {
            startPair(after.tv, (e as ConnectEvent.SubmitCode).code)
        }
        // Offers a retry if nobody presses Allow on the TV within 30 seconds.
        val waiting = after is ConnectState.PressAllow
        // The timer is armed only on the move from Connecting to PressAllow, so later updates
        // within PressAllow do not restart the 30 seconds.
        if (waiting && before is ConnectState.Connecting) {
            allowTimer?.cancel()
            allowTimer = viewModelScope.launch { delay(30_000); connect(ConnectEvent.AllowRetryAvailable) }
        }
        // Any state other than PressAllow cancels a pending timer, so the retry offer cannot fire
        // after connecting has moved on.
        if (!waiting) allowTimer?.cancel()
    }

    private fun startScan() {
        // Cancelling the previous scan also cancels its child launches, so results from the old
        // scan stop arriving.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // The logging scan, the demo scan and the done delay run in parallel as children of
            // scanJob.
            launch { ScanWithLogging(this@WizardViewModel).run() }
            demo?.let { launch { ScanAndCollect(it, this@WizardViewModel).run() } }
            // Only ScanDoneDelay is bounded to 20 s; the sibling launches are children of the same
            // job and stop when scanJob is cancelled.
            withTimeoutOrNull(20_000) { ScanDoneDelay(this@WizardViewModel)() }
        }
    }

    /** The backend that owns this TV. Demo candidates go to the fake, the rest is real. */
    private fun backendFor(tv: FoundTv): Backend =
        if (demo != null && tv.host == DemoBackend.DEMO.host) demo else real()

    /**
     * Runs one connect attempt on the backend that owns the TV. The callback sends AwaitingAllow
     * whenever the backend invokes it.
     */
    private fun startConnect(tv: FoundTv) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.connect(tv) { connect(ConnectEvent.AwaitingAllow) }
            val live = link.shell
            // onLinked finishes before Result is sent, so tv, snapshot and log are already set
            // when the connect machine sees the outcome.
            if (link.attempt == Attempt.CONNECTED && live != null) onLinked(backend, tv, live)
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    /**
     * Works like startConnect but with a pairing code. It replaces any running connect job, so a
     * pairing call and a connect call are not both tracked.
     */
    private fun startPair(tv: FoundTv, code: String) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.pair(tv, code)
            val live = link.shell
            if (link.attempt == Attempt.CONNECTED && live != null) onLinked(backend, tv, live)
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    /**
     * backend, shell and found are stored first, so reconnect() and later work can still reach the
     * TV even if the snapshot below fails.
     */
    private suspend fun onLinked(backend: Backend, tv: FoundTv, live: TvShell) {
        this.backend = backend
        shell = live
        found = tv

        val snap = try {
            // Goes through the same lock as every other TV call.
            tvLock.withLock { TvReader.snapshot(live) }
        } catch (e: Exception) {
            // Cancellation is rethrown, so a cancelled connect job stops instead of showing a
            // problem.
            if (e is CancellationException) throw e
            trace.line("snapshot failed: $e")
            _ui.update { it.copy(problem = "Connected, but the TV didn't answer the way solmedor expected. Tap Share logs so we can fix it.") }
            // On this path the Connected wizard event is never sent, so the wizard stays where it
            // is while the problem is shown.
            return
        }
        snapshot = snap
        // The action log is chosen by the TV's serial from the snapshot.
        log = store.actionLog(snap.info.serial)

        // The scan's name and model win. The TV's own display name fills in either one when the
        // scan had none.
        val name = tv.name ?: snap.info.displayName
        val model = tv.model ?: snap.info.displayName
        val summary = TvSummary(name, model, tv.host, snap.info.serial, snap.info.sdk, snap.info.release)
        store.remember(KnownTv(summary.serial, summary.title, summary.model, tv.host, System.currentTimeMillis()))
        trace.line("tv ${snap.info.displayName} sdk ${snap.info.sdk} home ${snap.home}")

        _ui.update { it.copy(tv = summary) }
        // Matching ignores case and checks either field. For example, a manufacturer of "amazon"
        // with any brand counts as Amazon.
        val amazon = snap.info.manufacturer.equals("Amazon", true) || snap.info.brand.equals("Amazon", true)
        // Read before the wizard moves on.
        val mode = _ui.value.wizard.mode

        wizard(WizardEvent.Connected(amazon))

        // Clean mode builds the full review with a backup. Any other mode only loads app labels
        // from the matched list.
        if (mode == Mode.CLEAN) prepareReview(snap) else loadLabels(snap)
    }

    /** A list's names without a backup, so a TV nobody is tidying still shows real names. */
    private fun loadLabels(snap: TvSnapshot) {
        // Only the best match is used, and no match leaves labels unchanged.
        val match = ModelMatcher.match(snap.info, lists().lists).firstOrNull() ?: return
        // The list is kept so exported logs can name it even when nothing is tidied.
        val list = match.list
        this.list = list
        // Both entries and optional apps are labelled. When a package appears in both, associate
        // keeps the later one.
        val notes = (list.entries + list.optional).associate { it.pkg to AppLabels.label(it.pkg, it.note) }
        // New labels are merged over existing ones, so a package labelled earlier takes this
        // list's name.
        _ui.update { it.copy(labels = it.labels + notes) }
    }

    private fun disconnect() {
        // All three jobs are cancelled before the session is closed.
        scanJob?.cancel(); connectJob?.cancel(); allowTimer?.cancel()
        // Only shell and snapshot are cleared here. backend, found and log stay set.
        backend?.close(shell)
        shell = null; snapshot = null
        // Every UiState field except the wizard goes back to its default, which drops tv, review,
        // tidy, home, done and any problem.
        _ui.update { UiState(wizard = it.wizard) }
    }

    /**
     * Opens a fresh session to the TV we were talking to, closing the old one first. Tries up to
     * eight times, three seconds apart.
     */
    private suspend fun reconnect(): Boolean {
        // Without a backend or a known TV there is nothing to reconnect to, so callers get false
        // at once.
        val backend = this.backend ?: return false
        var tv = found ?: return false
        // The old session is closed before a new one is opened.
        this.backend?.close(shell); shell = null
        trace.line("reconnecting to ${tv.host}")
        // Attempts 0 to 7 each wait 3 s after a miss. A full failure therefore takes about 24 s
        // plus connect time, plus at most one 6 s name lookup.
        repeat(8) { attempt ->
            val link = backend.connect(tv) {}
            val live = link.shell
            // Only CONNECTED with a shell ends the loop. Any result that would need Allow or
            // pairing counts as a miss, because the empty callback shows nothing.
            if (link.attempt == Attempt.CONNECTED && live != null) {
                shell = live
                trace.line("reconnected after ${attempt + 1} tries")
                return true
            }

            // After a few misses, look the TV up by name in case its address changed.
            if (attempt == 3) tv.name?.let { name ->
                withTimeoutOrNull(6_000) { MovedTvScan(backend, name, tv)() }?.let {
                    // Only the host changes. The name and other fields stay, and the remaining
                    // attempts use the new host.
                    tv = tv.copy(host = it.host)
                    found = tv
                    trace.line("tv moved to ${tv.host}")
                }
            }
            // The wait also follows the eighth miss, so giving up comes about 3 s after the last
            // try.
            delay(3_000)
        }
        trace.line("reconnect gave up")
        return false
    }

    // ---- Review ----

    /**
     * The backup is written before the list is matched, so it never depends on whether a list
     * exists for this TV.
     */
    private fun prepareReview(snap: TvSnapshot) {
        // Runs on every entry to review and on each retry. It starts from a fresh ReviewState that
        // only shows the backup as running.
        viewModelScope.launch {
            _ui.update { it.copy(review = ReviewState(backup = BackupStatus.Running)) }
            val backup = try {
                // A TV lost on an earlier try is reconnected first, so a retry can succeed.
                val shell = this@WizardViewModel.shell
                    ?: if (reconnect()) this@WizardViewModel.shell!! else throw TvConnectionLost("the TV is gone")
                // The backup read holds tvLock, so it cannot interleave with another TV command.
                val saved = tvLock.withLock { TvReader.backup(shell, snap, System.currentTimeMillis()) }
                store.saveBackup(saved)
                trace.line("backup saved: ${saved.packages.size} packages, ${saved.disabled.size} already off")
                saved
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                trace.line("backup failed: $e")
                // A lost connection also drops the shell, so the next retry goes through
                // reconnect() first.
                if (e is TvConnectionLost) { backend?.close(this@WizardViewModel.shell); this@WizardViewModel.shell = null }
                val why = if (e is TvConnectionLost) "The TV stopped answering while saving the backup."
                else "The backup couldn't be saved."
                // Only the backup status changes, which leaves the screen able to call retryBackup
                // and run the whole pass again.
                _ui.update { it.copy(review = it.review.copy(backup = BackupStatus.Failed(why))) }
                return@launch
            }

            // Only the first match is used, the same rule as in loadLabels.
            val match = ModelMatcher.match(snap.info, lists().lists).firstOrNull()
            // Set even when null, so a TV with no match clears any list left from before.
            list = match?.list
            if (match == null) {
                // The backup is saved, so we can still proceed without a list.
                trace.line("no list for ${snap.info.displayName}")
                _ui.update {
                    it.copy(
                        review = it.review.copy(
                            backup = BackupStatus.Saved,
                            noList = true,
                        )
                    )
                }
                return@launch
            }
            trace.line("list ${match.list.id} score ${match.score}")

            // Only packages still enabled, installed minus disabled, are handed to Grouping,
            // together with the TV's live protected set.
            val candidates = Grouping.candidates(match.list, snap.installed - snap.disabled, snap.liveProtected)
            // Everything protected or kept that actually exists on this TV.
            val kept = (match.list.entries + match.list.optional).asSequence()
                .filter { it.pkg in snap.installed }
                .filter { Protected.isProtected(it.pkg, snap.liveProtected, match.list.keep) || Launchers.isHomeApp(it.pkg) }
                .map { AppLabels.label(it.pkg, it.note) }
                .distinct().sorted().toList()

            // A new ReviewState rather than a copy, so a noList flag from an earlier pass is
            // dropped. The initial selection is the candidates whose selected flag is set, and
            // their labels are merged into the shared label map.
            _ui.update { s ->
                s.copy(
                    review = ReviewState(
                        backup = BackupStatus.Saved,
                        listTitle = match.list.title,
                        match.exact,
                        candidates = candidates,
                        selected = candidates.filter { it.selected }.map { it.pkg }.toSet(),
                        kept = kept,
                    ),
                    labels = s.labels + candidates.associate { it.pkg to it.label },
                )
            }
        }
    }

    /** Re-runs the whole pass. A failed backup is a stop that must be reachable, not a dead end. */
    fun retryBackup() {
        // Does nothing until a snapshot exists, because the backup needs it.
        snapshot?.let { prepareReview(it) }
    }

    /**
     * Adds the package if it is absent and removes it if present.
     */
    fun toggleApp(pkg: String) = _ui.update {
        val selected = it.review.selected
        val next = if (pkg in selected) selected - pkg else selected + pkg
        it.copy(review = it.review.copy(selected = next))
    }

    /**
     * Sets or clears every candidate in the group at once. Choices in other groups are left
     * untouched.
     */
    fun toggleGroup(group: Group, on: Boolean) = _ui.update {
        val pkgs = it.review.candidates.filter { c -> c.group == group }.map { c -> c.pkg }.toSet()
        val selected = it.review.selected
        it.copy(review = it.review.copy(selected = if (on) selected + pkgs else selected - pkgs))
    }

    fun startTidy() {
        val review = _ui.value.review
        // Tidying needs a saved backup and at least one selected app. Otherwise the call does
        // nothing.
        if (review.backup != BackupStatus.Saved || review.selected.isEmpty()) return
        // The selected candidates, in the candidates' own order.
        val order = review.candidates.filter { it.pkg in review.selected }

        // The tidy screen gets a fresh TidyState with this order before the wizard moves, so the
        // apps are listed when the step appears.
        _ui.update { it.copy(tidy = TidyState(order = order)) }
        wizard(WizardEvent.StartTidy)
        // Only package names go to the sweep. Each pass after a reconnect is handed the same full
        // queue.
        val queue = order.map { it.pkg }
        viewModelScope.launch { runTidy(queue) }
    }

    /**
     * Needs the snapshot, log and backend set by onLinked. If any is missing, the sweep returns at
     * once and the tidy screen stays as startTidy left it.
     */
    private suspend fun runTidy(queue: List<String>) {
        val snap = snapshot ?: return
        val log = log ?: return
        val backend = backend ?: return

        // Keeps going until the sweep ends or the TV can't be reached again.
        while (true) {
            // A missing shell, whether at the start or after a Disconnected outcome, gets one
            // reconnect() run of up to eight tries before the sweep is given up.
            if (shell == null && !reconnect()) {
                _ui.update {
                    it.copy(
                        tidy = it.tidy.copy(
                            reconnecting = false,
                            stopReason = "solmedor lost the connection to your TV and couldn't get it back. " +
                                "Everything done so far is saved, and Restore puts it back.",
                        )
                    )
                }
                // launcherPossible is passed as false on this stop, as on any stopped sweep.
                wizard(WizardEvent.TidyEnded(stopped = true, launcherPossible = false))
                return
            }
            // Clears the reconnecting flag that was shown while the TV was away.
            _ui.update { it.copy(tidy = it.tidy.copy(reconnecting = false)) }

            // A new Debloater for each pass, bound to the current shell. While it waits for
            // autosave, the screen shows saving and the backend's own wait time passes.
            val debloater = Debloater(shell!!, log,
                waitForAutosave = { _ui.update { s -> s.copy(tidy = s.tidy.copy(saving = true)) }; delay(backend.saveWaitMs) },
            )
            // The whole sweep holds tvLock, so no other operation talks to the TV until the sweep
            // ends.
            val outcome = tvLock.withLock {
                // keep comes from the matched list, or is empty when there is none. record
                // receives each package result as it arrives.
                debloater.run(queue, snap.liveProtected, list?.keep ?: emptySet(), ::record)
            }
            trace.line("clean-up: ${outcome::class.simpleName}, ${outcome.disabledCount} off")
            when (outcome) {
                is DebloatOutcome.Finished -> {
                    // Finished is the only outcome that asks whether a new home screen can be
                    // offered.
                    _ui.update { it.copy(tidy = it.tidy.copy(saving = false, finished = true)) }
                    wizard(WizardEvent.TidyEnded(stopped = false, launcherPossible = launcherPossible()))
                    return
                }
                is DebloatOutcome.Stopped -> {
                    _ui.update { it.copy(tidy = it.tidy.copy(saving = false, stopReason = outcome.reason)) }
                    wizard(WizardEvent.TidyEnded(stopped = true, launcherPossible = false))
                    return
                }
                is DebloatOutcome.Disconnected -> {
                    _ui.update { it.copy(tidy = it.tidy.copy(reconnecting = true)) }
                    // Dropping the shell makes the next loop pass reconnect and run the whole
                    // queue again.
                    shell = null
                }
            }
        }
    }

    /** Records each package's result as it arrives. */
    private fun record(r: PkgResult) = _ui.update {
        // A retried sweep reports apps it already disabled as already off; the earlier result stays.
        if (it.tidy.results[r.pkg] is PkgResult.Disabled && r is PkgResult.AlreadyOff) return@update it
        // In every other case a result replaces any earlier one for the same package.
        it.copy(tidy = it.tidy.copy(results = it.tidy.results + (r.pkg to r)))
    }

    private fun launcherPossible(): Boolean {
        // Offered only when a snapshot exists and a launcher APK is available.
        val snap = snapshot ?: return false
        if (launcherApk() == null) return false
        // home holds a component name, and only the part before the slash is compared. For
        // example, "a.b/.Main" becomes "a.b". A null home gives null, which matches neither check.
        val home = snap.home?.substringBefore('/')
        // Apart from the known stock launchers, the plain package name android also qualifies.
        return home in Launchers.KNOWN_STOCK || home == "android"
    }

    // ---- Home screen ----

    /**
     * Fills in the dock offer on arriving at the home screen step: streaming apps that are still
     * on, with the first eight chosen.
     */
    private fun enterHome() {
        // With no snapshot, the home state is left as it was.
        val snap = snapshot ?: return
        // Starts from packages still on at the snapshot and groups each one through a bare
        // ListEntry with empty fields. Anything this session's sweep disabled is then dropped, and
        // the rest is sorted by label.
        val streaming = (snap.installed - snap.disabled)
            .filter { Grouping.groupOf(ListEntry(it, "", "")) == Group.STREAMING }
            .filter { it !in _ui.value.tidy.results.filterValues { r -> r is PkgResult.Disabled }.keys }
            .map { DockApp(it, AppLabels.label(it)) }
            .sortedWith(LabelComparator())
        // The first eight apps by label are preselected. With eight or fewer apps, all of them are
        // chosen.
        _ui.update {
            it.copy(
                home = HomeState.Offer(
                    options = streaming,
                    chosen = streaming.take(8).map { a -> a.pkg },
                ),
            )
        }
    }

    /**
     * Only an Offer can be edited. In any other home state the toggle is ignored.
     */
    fun toggleDock(pkg: String) = _ui.update {
        val offer = it.home as? HomeState.Offer ?: return@update it
        val chosen = if (pkg in offer.chosen) offer.chosen - pkg else offer.chosen + pkg
        it.copy(home = offer.copy(chosen = chosen))
    }

    /**
     * Skipping and continuing send the same event, so the wizard moves on the same way either way.
     */
    fun skipHome() = wizard(WizardEvent.HomeScreenDone)
    fun homeContinue() = wizard(WizardEvent.HomeScreenDone)

    // ---- Installing the home screen ----

    fun installHome() {
        // Uses the Offer's choice when one is showing, otherwise the last dock, and stores the
        // result for RETRY and REPLACE_COPY.
        val chosen = (_ui.value.home as? HomeState.Offer)?.chosen ?: lastDock
        lastDock = chosen
        runHome { h, apk, sdk -> InstallHomeStep(chosen)(h, apk, sdk) }
    }

    fun homeAction(action: HomeAction, onEthernet: Boolean = false) {
        when (action) {
            // A retry reinstalls with the remembered dock.
            HomeAction.RETRY -> runHome { h, apk, sdk -> h.run(apk, lastDock, sdk) }

            HomeAction.REPLACE_COPY -> runHome { h, apk, sdk ->
                if (!h.removeConflictingCopy()) return@runHome HandoverOutcome.InstallFailed(
                    "The other copy couldn't be removed."
                )
                h.run(apk, lastDock, sdk)
            }

            HomeAction.TURN_OFF_SETUP_APP -> runHome { h, apk, sdk -> HomeActionStep(onEthernet, this)(h, apk, sdk) }
        }
    }

    /**
     * Never returns normally. Every check result becomes a Blocked exception carrying the
     * user-facing reason, which runHome catches when it is thrown inside its block.
     */
    internal fun wraithMessage(check: WraithCheck): HandoverOutcome {
        val why = when (check) {
            WraithCheck.OwnsWifi -> "Your TV's Wi-Fi was set up by the Google TV setup app, so turning it " +
                "off would drop the TV off Wi-Fi. Your old home screen stays."
            WraithCheck.SetupIncomplete -> "Your TV hasn't finished its first setup, so the setup app has to " +
                "stay on. Your old home screen stays."
            WraithCheck.Persistent -> "The setup app can't be turned off on this TV. Your old home screen stays."
            is WraithCheck.Unknown -> "solmedor couldn't check the setup app safely (${check.why}), so it left it on. " +
                "Your old home screen stays."
            WraithCheck.Ok -> ""
        }
        throw Blocked(why)
    }

    private fun runHome(block: suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome) {
        // Without the launcher APK, an action log or a backend, nothing starts and the home state
        // is left unchanged.
        val bytes = launcherApk() ?: return
        val log = log ?: return
        val backend = backend ?: return
        // A missing TV summary passes an SDK of 0 to the block.
        val sdk = _ui.value.tv?.sdk ?: 0
        // The wizard is marked busy before the work starts. It is unmarked after both the normal
        // exit and the Blocked exit below.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }

        viewModelScope.launch {
            val outcome = try {
                // A handover that loses the TV is tried again for as long as reconnecting works.
                var result: HandoverOutcome = HandoverOutcome.Disconnected
                while (true) {
                    // The non-null read follows from reconnect() setting shell whenever it returns
                    // true.
                    val live = shell ?: if (reconnect()) shell!! else null
                    if (live == null) break
                    val handover = LauncherHandover(live, log, sleep = SaveWaitDelay(backend)::invoke)
                    result = tvLock.withLock { block(handover, bytes, sdk) }
                    // Any outcome other than Disconnected, failures included, ends the loop and is
                    // shown.
                    if (result != HandoverOutcome.Disconnected) break
                    shell = null
                    // After this reconnect succeeds, the shell is set again, so the top of the
                    // loop uses it directly and the block runs again with the same arguments.
                    if (!reconnect()) break
                }
                result
            } catch (stop: Blocked) {
                _ui.update { it.copy(home = HomeState.Problem(stop.why)) }
                wizard(WizardEvent.Busy(false))
                return@launch
            }
            trace.line("home screen: $outcome")
            // Every outcome, including a loop that ended on Disconnected, is mapped to a home
            // state.
            _ui.update { it.copy(home = homeState(outcome)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /**
     * Maps each handover outcome to what the home step shows. action picks the button offered, and
     * worried is set for a failed rollback, an unfinished setup-app rollback and a lost TV.
     */
    private fun homeState(o: HandoverOutcome): HomeState = when (o) {
        is HandoverOutcome.Done -> HomeState.Installed
        is HandoverOutcome.NeedsChoice -> HomeState.Problem(
            "Your TV has more than one home screen app, so solmedor left Home alone."
        )
        is HandoverOutcome.UnknownHome -> HomeState.Problem(
            "Your TV uses a home screen solmedor doesn't know, so it left Home alone."
        )
        // The only outcome that offers REPLACE_COPY, which homeAction handles by removing the
        // other copy and running again.
        HandoverOutcome.SignatureConflict -> HomeState.Problem(
            "Another copy of this home screen is already on your TV. Replace it with solmedor's?",
            action = HomeAction.REPLACE_COPY,
        )
        is HandoverOutcome.InstallBlocked -> HomeState.Problem(
            "This TV doesn't allow extra home screens. The clean-up still worked.",
        )
        is HandoverOutcome.InstallFailed -> HomeState.Problem(
            "The home screen didn't install, so nothing about Home changed.",
            action = HomeAction.RETRY,
        )
        is HandoverOutcome.StartFailed -> HomeState.Problem(
            "The new home screen didn't open, so solmedor left your old one on.",
            action = HomeAction.RETRY,
        )
        // Offers to turn the setup app off only when the old home screen came back.
        is HandoverOutcome.SetupWraithTookHome -> HomeState.Problem(
            if (o.rolledBack) "Google TV's setup app grabbed Home, so solmedor put your old home screen back. It can turn the setup app off and try again."
            else "Google TV's setup app grabbed Home and putting your old home screen back didn't finish. Tap Restore everything.",
            worried = !o.rolledBack,
            action = if (o.rolledBack) HomeAction.TURN_OFF_SETUP_APP else null,
        )
        is HandoverOutcome.RolledBack -> HomeState.Problem(
            "Home didn't switch over, so solmedor put your old home screen back.",
            action = HomeAction.RETRY,
        )
        // It did not switch over and the old home screen did not come back either.
        is HandoverOutcome.RollbackFailed -> HomeState.Problem(
            "Home didn't switch over and putting the old one back didn't stick. " +
                "Your TV still works; tap Restore everything, or share logs with us.",
            worried = true,
            rescue = o.rescue,
        )
        // Both ways of reaching Disconnected leave shell null, so a retry through runHome
        // reconnects first.
        HandoverOutcome.Disconnected -> HomeState.Problem(
            "The TV stopped answering. Check it's on, then try again.",
            worried = true,
            action = HomeAction.RETRY,
        )
    }

    // ---- Done ----

    private fun enterDone() {
        // A local copy of the log, read once for use inside the update lambda.
        val log = log
        // newHome is true only when the home screen step ended as Installed.
        _ui.update {
            it.copy(
                done = it.done.copy(
                    newHome = it.home is HomeState.Installed,
                    records = log?.records() ?: emptyList(),
                )
            )
        }
        // Only clean mode measures freed memory, passing the memory figure read at connect.
        if (_ui.value.wizard.mode == Mode.CLEAN) {
            viewModelScope.launch {
                val shell = shell ?: return@launch
                // Any failure leaves freed null, so freedMb is written as null.
                val freed = runCatching { tvLock.withLock { Finisher.measure(shell, snapshot?.memAvailableKb) } }.getOrNull()
                _ui.update { it.copy(done = it.done.copy(freedMb = freed?.freedMb)) }
            }
        }
    }

    /** Checks in the background whether the TV has turned debugging off. */
    fun checkDebuggingOff() {
        // Without a backend or a known TV, the check is not started and the debugging status stays
        // as it was.
        val backend = backend ?: return
        val tv = found ?: return
        // The status shows CHECKING before the background step runs against the TV's host.
        _ui.update { it.copy(done = it.done.copy(debugging = DebugCheck.CHECKING)) }
        viewModelScope.launch {
            DebuggingOffStep(backend, this@WizardViewModel, tv.host)()
        }
    }

    fun restoreEverything() {
        // With no action log there is nothing recorded to restore, so the call does nothing.
        val log = log ?: return
        // A second tap while a restore is running is ignored.
        if (_ui.value.done.restore is RestoreUi.Running) return

        // The wizard stays marked busy for the whole restore, and the progress count starts at 0.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(done = it.done.copy(restore = RestoreUi.Running(0))) }
        viewModelScope.launch {
            // Counts the restorer's progress callbacks. Each one republishes Running with the new
            // count.
            var shown = 0
            // Runs at most twice, once more if the TV drops in the middle of the first run.
            var outcome: RestoreOutcome? = null
            var tries = 0
            // tries only grows after a Disconnected outcome. The loop therefore runs once normally
            // and a second time only after a drop, and a failed reconnect ends it.
            while (tries < 2) {
                val live = shell ?: if (reconnect()) shell!! else null
                if (live == null) break
                val restorer = Restorer(live, log)
                // The restore holds tvLock for its whole run.
                val done = tvLock.withLock { restorer.run {
                    shown++
                    _ui.update { s -> s.copy(done = s.done.copy(restore = RestoreUi.Running(shown))) }
                } }
                outcome = done
                if (done !is RestoreOutcome.Disconnected) break
                shell = null
                tries++
            }

            trace.line("restore: $outcome")
            // A null outcome, from a reconnect that failed before any run, falls to the last
            // branch together with Disconnected.
            val result = when (outcome) {
                is RestoreOutcome.Done -> RestoreUi.Finished(
                    "Everything is back the way it was: ${outcome.enabled.size} apps on" +
                        if (outcome.homeRestored) ", old home screen back." else ".",
                    ok = true,
                )
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "${outcome.stillOff.size} apps wouldn't turn back on, so solmedor kept your " +
                        "current home screen. Tap Restore everything again.",
                    ok = false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same Wi-Fi, then tap Restore everything again.",
                    ok = false,
                )
            }
            // Records are read again so the Done screen shows what restore wrote. The debugging
            // check resets to UNKNOWN.
            _ui.update { it.copy(done = it.done.copy(restore = result, records = log.records(), debugging = DebugCheck.UNKNOWN)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /** Writes the logs to a file the Done screen can then share. */
    fun exportLogs(dir: File, appVersion: String): File {
        // The summary is read once. With no TV yet, the TV line is left out.
        val tv = _ui.value.tv
        val meta = buildString {
            appendLine("solmedor $appVersion on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            tv?.let { appendLine("TV: ${it.model}, Android ${it.release} (SDK ${it.sdk}), list: ${list?.id ?: "none"}") }
            appendLine("step: ${_ui.value.wizard.step}, connect: ${_ui.value.connect::class.simpleName}")
        }
        // Null serials are dropped before they are passed, so a missing summary or snapshot is
        // fine.
        val text = trace.export(
            meta,
            buildMap {
                // Each action record becomes one line of timestamp, operation, phase, target and
                // detail, with a missing detail left blank.
                log?.records()?.let { put("actions", it.joinToString("\n") { r -> "${r.ts} ${r.op} ${r.phase} ${r.target} ${r.detail ?: ""}" }) }
            },
            // Serials are kept out of the shared log.
            listOfNotNull(tv?.serial, snapshot?.info?.serial),
        )
        // Creates the directory if needed. The file name is fixed, so each export overwrites the
        // previous one in that directory.
        dir.mkdirs()
        return File(dir, "solmedor-log.txt").also { it.writeText(text) }
    }

    /**
     * Closes the live session when the view model goes away. Coroutines in viewModelScope are
     * cancelled by the lifecycle library at the same point.
     */
    override fun onCleared() {
        backend?.close(shell)
    }

    /** Stops a home screen change before it starts, carrying the reason to show. */
    private class Blocked(val why: String) : RuntimeException(why)
}
