// Stand-in for the Kadb ADB library, which no registry here serves: only the members the app calls,
// handing the ADB work (connect, RSA auth, shell, push) on to the served dadb library.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import dadb.AdbShellResponse
import dadb.Dadb
import java.io.IOException
import okio.Source

class Kadb private constructor(private val dadb: Dadb) : AutoCloseable {

    fun shell(command: String): AdbShellResponse = dadb.shell(command)

    fun push(source: Source, remotePath: String, mode: Int, lastModifiedMs: Long) =
        dadb.push(source, remotePath, mode, lastModifiedMs)

    /** Whether the TV still answers a command on this connection. */
    fun connectionCheck(): Boolean = runCatching { dadb.shell("echo").exitCode == 0 }.getOrDefault(false)

    override fun close() = dadb.close()

    companion object {
        /** Connects lazily: the handshake, and the TV's Allow prompt, happen on the first command. */
        fun create(host: String, port: Int, connectTimeout: Int, socketTimeout: Int): Kadb =
            Kadb(Dadb.create(host, port, KadbCert.keyPair(), connectTimeout, socketTimeout))

        /** Pairing with a code needs the TV's TLS pairing service, which no served library offers. */
        fun pair(host: String, port: Int, code: String, name: String): Nothing =
            throw IOException("Pairing with a code isn't available in this build; turn on Network debugging instead.")
    }
}
