package dev.solmedor.app.data

import android.content.res.AssetManager
import dev.solmedor.core.lists.ListCatalog
import dev.solmedor.core.ops.ActionLog
import dev.solmedor.core.ops.Backup
import dev.solmedor.core.ops.FileActionLog
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The filesystem-backed store for everything Tidy TV keeps between sessions: per-TV
 * backups, known TVs, the action log, and the adb key. Plain [File] I/O under [root].
 */
class Store(
    private val root: File,
) {
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }

    /** The adb key location. */
    val keyFile: File = File(root, "keys/adbkey.pem")

    /** Directory for plain-text operation logs. */
    val logsDir: File = File(root, "logs")

    private fun tvDir(serial: String): File = File(root, "tvs/" + serial.replace(Regex("[^A-Za-z0-9._-]"), "_").take(64).ifEmpty { "unknown" })

    /** The execution engine's action log for one TV, kept in that TV's directory. */
    fun actionLog(serial: String): ActionLog = FileActionLog(File(tvDir(serial), "actions.jsonl"))

    /** Saves a backup under its TV's directory; returns the written file. */
    fun saveBackup(backup: Backup): File {
        // latestBackup picks the greatest file name as text, so takenAt must sort as text in time
        // order.
        val file = File(tvDir(backup.serial), "backup-${backup.takenAt}.json")
        file.parentFile?.mkdirs()
        // Writing to a .tmp file and then renaming it keeps readers from seeing a half-written
        // backup under the final name.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(backup.toJson())
        tmp.renameTo(file)
        return file
    }

    /** The most recent backup for a TV, or null before the first one exists. */
    fun latestBackup(serial: String): Backup? =
        tvDir(serial).listFiles { f -> f.name.startsWith("backup-") && f.name.endsWith(".json") }
            ?.maxByOrNull { it.name }
            ?.let { runCatching { Backup.fromJson(it.readText()) }.getOrNull() }

    /** Remembers a TV so the home screen can list it next time. */
    fun remember(tv: KnownTv) {
        val file = File(tvDir(tv.serial), "tv.json")
        file.parentFile?.mkdirs()
        file.writeText(json.encodeToString(KnownTv.serializer(), tv))
    }

    /** TVs seen before, most recent first. Unreadable entries are skipped. */
    fun knownTvs(): List<KnownTv> {
        // The initializer still reads the property; this local shadows it only afterwards.
        val root = File(root, "tvs")
        return root.listFiles()?.mapNotNull { dir ->
            val file = File(dir, "tv.json")
            // Entries without a readable, decodable tv.json, including plain files, are dropped
            // instead of failing the whole list.
            if (!file.exists()) null else runCatching { json.decodeFromString(KnownTv.serializer(), file.readText()) }.getOrNull()
        }?.sortedByDescending { it.lastSeen } ?: emptyList()
    }

    companion object {
        /** The maintained lists, loaded from the `.txt` files in the APK's `lists` asset
         * folder and keyed by file name without the extension. */
        fun loadLists(assets: AssetManager): ListCatalog {
            // A null listing counts as empty, and non-.txt files are ignored, so "basic.txt"
            // becomes the key "basic".
            val files = assets.list("lists").orEmpty().filter { it.endsWith(".txt") }
            return ListCatalog(
                files.associate { file ->
                    file.removeSuffix(".txt") to
                        assets.open("lists/$file").reader().use { it.readText() }
                },
            )
        }
    }
}
