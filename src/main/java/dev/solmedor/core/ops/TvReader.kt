package dev.solmedor.core.ops

object TvReader {

    /** Run the discovery burst; all calls are reads. */
    suspend fun snapshot(tv: TvShell): TvSnapshot {
        // Properties are read first so that an empty answer aborts the burst before any other
        // command runs.
        val props = Parse.props(tv.run(Commands.GETPROP))
        // If the shell answered but `getprop` yielded nothing, refuse to
        // produce an empty snapshot.
        if (props.isEmpty()) throw UnexpectedOutput(Commands.GETPROP, "no properties")
        // Packages that currently own an input method, accessibility service or TV input.
        val owners = Parse.ownerPackages(
            tv.run(Commands.ENABLED_IMES),
            tv.run(Commands.DEFAULT_IME),
            tv.run(Commands.A11Y_SERVICES),
            tv.run(Commands.TV_INPUTS),
        )
        return TvSnapshot(
            info = Parse.tvInfo(props),
            props = props,
            installed = Parse.packages(tv.run(Commands.LIST_PACKAGES)),
            disabled = Parse.packages(tv.run(Commands.LIST_DISABLED)),
            home = Parse.component(
                tv.run(Commands.RESOLVE_HOME)
            ),
            liveProtected = owners,
            memAvailableKb = Parse.memAvailableKb(tv.run(Commands.MEMINFO)),
        )
    }

    /** Capture the settings tables + lists that the snapshot already holds. */
    suspend fun backup(tv: TvShell, snap: TvSnapshot, now: Long): Backup {
        // Settings tables are read from the device now, one command per namespace and keyed by
        // namespace name; everything else comes from the snapshot.
        val tables = listOf("global", "secure", "system").associateWith { ns ->
            tv.run(Commands.settingsList(ns))
        }
        // Package sets are sorted so backups of the same device state list them in the same order.
        return Backup(
            takenAt = now,
            serial = snap.info.serial,
            model = snap.info.displayName,
            sdk = snap.info.sdk,
            props = snap.props,
            packages = snap.installed.sorted(),
            disabled = snap.disabled.sorted(),
            home = snap.home,
            settings = tables,
        )
    }
}
