package dev.solmedor.app.data

import dev.solmedor.core.ops.LogRedactor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostics trace: a small rotating plain-text file. On export the redactor is
 * applied to the collected text.
 */
class Trace(
    private val dir: File,
    private val maxBytes: Long = 512 * 1024,
    private val keep: Int = 3,
) {
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized methods.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val current: File get() = File(dir, "trace.log")

    /** Appends one timestamped line, rotating first when the current file is too large. */
    @Synchronized
    fun line(text: String) {
        dir.mkdirs()
        // The size check runs before the append, so a file can exceed maxBytes by one line.
        if (current.length() > maxBytes) rotate()
        current.appendText("${stamp.format(Date())}  $text\n")
    }

    private fun rotate() {
        File(dir, "trace.$keep.log").delete()
        // Shifting from the highest number down means no rename overwrites a file before it has
        // moved. With keep 3, there are at most four files.
        for (i in keep - 1 downTo 1) {
            val from = File(dir, "trace.$i.log")
            if (from.exists()) from.renameTo(File(dir, "trace.${i + 1}.log"))
        }
        current.renameTo(File(dir, "trace.1.log"))
    }

    /** The whole trace (oldest first) after the header and extra sections, with the
     * redactor applied. */
    @Synchronized
    fun export(header: String, extra: Map<String, String>, secrets: Collection<String>): String {
        // This is oldest first: trace.3, trace.2, trace.1, then the current file.
        val files = (keep downTo 1).map { File(dir, "trace.$it.log") } + current
        val body = buildString {
            append(header).append('\n')
            for ((name, text) in extra) append("===== ").append(name).append('\n').append(text).append('\n')
            append("===== trace").append('\n')
            files.filter { it.exists() }.forEach { append(it.readText()) }
        }
        return LogRedactor.redact(body, secrets)
    }
}
