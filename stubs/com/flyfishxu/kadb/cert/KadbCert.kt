// Stand-in for the Kadb library's key handling: keeps the ADB RSA key pair in the configured file.
package com.flyfishxu.kadb.cert

import dadb.AdbKeyPair
import java.io.File

object KadbCert {
    @Volatile private var store: OkioFilePrivateKeyStore? = null

    fun configure(store: OkioFilePrivateKeyStore) {
        this.store = store
    }

    /** Makes the key pair on first use. */
    fun ensureReady() {
        val (private, public) = files()
        if (!private.exists() || !public.exists()) AdbKeyPair.generate(private, public)
    }

    internal fun keyPair(): AdbKeyPair {
        ensureReady()
        val (private, public) = files()
        return AdbKeyPair.read(private, public)
    }

    private fun files(): Pair<File, File> {
        val file = checkNotNull(store) { "KadbCert.configure was not called" }.path.toFile()
        return file to File(file.path + ".pub")
    }
}
