package dev.solmedor.core.ops

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import kotlinx.serialization.json.Json

/**
 * Append-only JSON-lines file — one record per line.
 * [append] syncs to disk (fsync) and guards against a torn trailing line.
 */
class FileActionLog(private val file: File) : ActionLog {
    /**
     * Records with fields this reader does not know still parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The length check and the write must not interleave between threads, or a newline could be
     * added or skipped wrongly.
     */
    @Synchronized
    override fun append(record: ActionRecord) {
        file.parentFile?.mkdirs()
        // If a previous append was cut off before the newline, close that torn line first so this
        // record starts on its own line instead of being concatenated onto garbage.
        val needsLeadingNewline = file.length() > 0 && RandomAccessFile(file, "r").use { raf ->
            raf.seek(file.length() - 1)
            raf.read() != '\n'.code
        }
        FileOutputStream(file, true).use { out ->
            if (needsLeadingNewline) out.write('\n'.code)
            out.write((json.encodeToString(ActionRecord.serializer(), record) + "\n").toByteArray())
            // Forces the record to disk before append returns, so a crash right after cannot lose
            // it.
            out.fd.sync()
        }
    }

    @Synchronized
    override fun records(): List<ActionRecord> {
        if (!file.exists()) return emptyList()
        // Skip any unparseable (e.g. partial/torn) lines rather than failing the whole read.
        return file.readLines().mapNotNull { line ->
            runCatching { json.decodeFromString(ActionRecord.serializer(), line) }.getOrNull()
        }
    }
}
