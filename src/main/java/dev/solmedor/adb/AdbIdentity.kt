package dev.solmedor.adb

import com.flyfishxu.kadb.cert.KadbCert
import com.flyfishxu.kadb.cert.OkioFilePrivateKeyStore
import okio.Path.Companion.toOkioPath
import java.io.File

/**
 * The single place the app keeps its ADB identity: one private key file,
 * installed as kadb's key store for the whole process.
 */
object AdbIdentity {
    @Volatile private var configured: File? = null

    /** Installs the process-wide key store backed by [keyFile]. Calling it again with the same file is a no-op. */
    @Synchronized
    fun use(keyFile: File) {
        // File equality compares paths, so the same path passed as a different File object is
        // still a no-op.
        if (configured == keyFile) return
        // The key file's directory may not exist yet.
        keyFile.parentFile?.mkdirs()
        KadbCert.configure(OkioFilePrivateKeyStore(keyFile.toOkioPath()))
        KadbCert.ensureReady()
        // Recorded only after configure and ensureReady succeed, so a failed call is retried next
        // time.
        configured = keyFile
    }
}
