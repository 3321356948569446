// Stand-in for a TV, which these machines lack: a small ADB server on 127.0.0.1 that answers the
// connection, shell commands and file pushes the app's ADB client sends. It does the transport only:
// every answer comes from a FakeTv. The person at the TV presses Allow after allowAfterMs, or Deny.
// Wireless debugging: a pairing port takes the 6-digit code the TV shows (plain text, in place of the
// TV's TLS code exchange), and the connect port answers ADB like 5555 once a pairing has succeeded.
package dev.solmedor.standin

import dev.solmedor.core.testing.FakeTv
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class StandInTv(val tv: FakeTv, port: Int? = 5555) : AutoCloseable {
    /** How long the person at the TV takes to answer the Allow prompt of a new connection. */
    @Volatile var allowAfterMs: Long = 0

    /** The person presses Deny: the connection is closed. */
    @Volatile var deny: Boolean = false

    /** The code under "Pair device with pairing code". */
    val code: String = "%06d".format(SecureRandom().nextInt(1_000_000))

    @Volatile private var paired = false

    private val sockets = CopyOnWriteArrayList<Socket>()
    private val servers = CopyOnWriteArrayList<ServerSocket>()

    init {
        port?.let { listen(it) { socket -> serve(socket, needsPairing = false) } }
    }

    /** Wireless debugging's ports, chosen by the system. */
    val pairPort = listen(0, ::pair)
    val connectPort = listen(0) { socket -> serve(socket, needsPairing = true) }

    private fun listen(port: Int, handle: (Socket) -> Unit): Int {
        val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        servers += server
        thread(isDaemon = true, name = "stand-in-tv") {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                sockets += socket
                thread(isDaemon = true) { handle(socket) }
            }
        }
        return server.localPort
    }

    /** Stops listening and drops every connection, like a TV whose debugging was turned off. */
    override fun close() {
        servers.forEach { runCatching { it.close() } }
        sockets.forEach { runCatching { it.close() } }
    }

    /** A pairing: one line, the code and the device name; the answer is OK only for the code shown. */
    private fun pair(socket: Socket) {
        socket.use {
            runCatching {
                val sent = socket.getInputStream().bufferedReader().readLine()?.substringBefore(' ')
                if (sent == code) paired = true
                socket.getOutputStream().write((if (sent == code) "OK\n" else "NO\n").toByteArray())
            }
        }
    }

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    /** An open file-sync stream: what was sent so far, and the file being received. */
    private class Sync(val remote: Int) {
        var pending = ByteArray(0)
        var path = ""
        val data = ByteArrayOutputStream()
    }

    private fun serve(socket: Socket, needsPairing: Boolean) = socket.use {
        val input = DataInputStream(socket.getInputStream().buffered())
        val out = BufferedOutputStream(socket.getOutputStream())
        val syncs = mutableMapOf<Int, Sync>()
        var nextId = 1
        try {
            while (true) {
                val m = read(input)
                when (m.command) {
                    CNXN -> {
                        Thread.sleep(allowAfterMs)
                        if (deny || (needsPairing && !paired)) return@use
                        val banner = "device::ro.product.name=${tv.props["ro.product.name"]};features=shell_v2,cmd\u0000"
                        write(out, CNXN, VERSION, MAX_DATA, banner.toByteArray())
                    }
                    OPEN -> {
                        val id = nextId++
                        val destination = String(m.payload).trimEnd('\u0000')
                        write(out, OKAY, id, m.arg0)
                        when {
                            destination.startsWith(SHELL) -> {
                                val output = synchronized(tv) { runBlocking { tv.run(destination.removePrefix(SHELL)) } }
                                write(out, WRTE, id, m.arg0, shellPacket(1, output.toByteArray()) + shellPacket(3, byteArrayOf(0)))
                                write(out, CLSE, id, m.arg0)
                            }
                            destination == "sync:" -> syncs[id] = Sync(m.arg0)
                            else -> write(out, CLSE, id, m.arg0)
                        }
                    }
                    WRTE -> {
                        write(out, OKAY, m.arg1, m.arg0)
                        syncs[m.arg1]?.let { feed(it, m.arg1, m.payload, out) }
                    }
                    CLSE -> syncs.remove(m.arg1)
                }
            }
        } catch (_: IOException) {
            // The app hung up, or the FakeTv dropped the connection: the socket closes.
        }
    }

    /** File sync: SEND names the file, DATA carries it, DONE stores it and is answered OKAY. */
    private fun feed(sync: Sync, id: Int, bytes: ByteArray, out: OutputStream) {
        sync.pending += bytes
        while (sync.pending.size >= 8) {
            val tag = String(sync.pending, 0, 4)
            val arg = ByteBuffer.wrap(sync.pending, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
            val size = if (tag == "SEND" || tag == "DATA") 8 + arg else 8
            if (sync.pending.size < size) return
            val body = sync.pending.copyOfRange(8, size)
            sync.pending = sync.pending.copyOfRange(size, sync.pending.size)
            when (tag) {
                "SEND" -> sync.path = String(body).substringBeforeLast(',')
                "DATA" -> sync.data.write(body)
                "DONE" -> {
                    synchronized(tv) { runBlocking { tv.push(sync.data.toByteArray(), sync.path) } }
                    sync.data.reset()
                    write(out, WRTE, id, sync.remote, "OKAY".toByteArray() + le(0))
                }
            }
        }
    }

    private fun read(input: DataInputStream): Message {
        val header = ByteArray(24).also { input.readFully(it) }
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val command = b.int
        val arg0 = b.int
        val arg1 = b.int
        val payload = ByteArray(b.int).also { input.readFully(it) }
        return Message(command, arg0, arg1, payload)
    }

    private fun write(out: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
            .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        out.write(header.array())
        out.write(payload)
        out.flush()
    }

    /** Shell protocol v2: a stream id (1 output, 3 exit code), the length, the bytes. */
    private fun shellPacket(id: Int, bytes: ByteArray) = byteArrayOf(id.toByte()) + le(bytes.size) + bytes

    private fun le(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()

    private companion object {
        const val CNXN = 0x4e584e43
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val CLSE = 0x45534c43
        const val WRTE = 0x45545257
        const val VERSION = 0x01000000
        const val MAX_DATA = 1024 * 1024
        const val SHELL = "shell,v2,raw:"
    }
}

/**
 * Starts a stand-in TV: `googleTv` (default) or `androidTv9`, then the network debugging port
 * (default 5555, or `off`). Wireless debugging's ports and code are printed.
 */
fun main(args: Array<String>) {
    val profile = args.getOrNull(0) ?: "googleTv"
    val tv = if (profile == "androidTv9") FakeTv.androidTv9() else FakeTv.googleTv()
    val port = when (val arg = args.getOrNull(1)) {
        null -> 5555
        "off" -> null
        else -> arg.toInt()
    }
    StandInTv(tv, port).use {
        println("Stand-in TV ($profile) on 127.0.0.1, network debugging ${port ?: "off"}")
        println("Wireless debugging: pair on port ${it.pairPort} with code ${it.code}, then connect on port ${it.connectPort}")
        println("Stop it with Ctrl-C")
        Thread.currentThread().join()
    }
}
