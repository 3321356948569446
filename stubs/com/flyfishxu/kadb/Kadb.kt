// Stand-in for the Kadb ADB library, which no registry here serves: only the members the app calls,
// handing the ADB work (connect, RSA auth, shell, push) on to the served dadb library. Pairing with a
// code talks to the stand-in TV's pairing port.
package com.flyfishxu.kadb

import com.flyfishxu.kadb.cert.KadbCert
import dadb.AdbShellResponse
import dadb.Dadb
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

        /**
         * Pairs with the code the TV shows. The TV's TLS code exchange is served by no library: this
         * sends the code and this device's name on one line to the stand-in TV's pairing port, which
         * answers OK only for its own code.
         */
        suspend fun pair(host: String, port: Int, code: String, name: String) = withContext(Dispatchers.IO) {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 3_000)
                socket.soTimeout = 10_000
                socket.getOutputStream().apply { write("$code $name\n".toByteArray()); flush() }
                if (socket.getInputStream().bufferedReader().readLine() != "OK") throw IOException("The TV refused the code.")
            }
        }
    }
}
