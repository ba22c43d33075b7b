// Stand-in for Termux's TerminalSession, which no registry here serves. It does no terminal
// emulation: it reads the backend's output as plain text, keeps its last transcriptRows lines and
// tells its client on the main thread.
package com.termux.terminal

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class TerminalSession(private val transcriptRows: Int, private val client: TerminalSessionClient) {

    /** Where the session's bytes come from and go to. */
    interface Backend {
        fun getInputStream(): InputStream
        fun getOutputStream(): OutputStream
        fun onResize(columns: Int, rows: Int)
        fun close()
    }

    private val main = Handler(Looper.getMainLooper())
    private val writer = Executors.newSingleThreadExecutor()
    private var backend: Backend? = null

    /** The transcript, changed only on the main thread. */
    internal val text = StringBuilder()

    /** Called on the main thread after [text] changes; set by the attached view. */
    internal var onUpdate: (() -> Unit)? = null

    @Volatile
    var isRunning = false
        private set

    fun setBackend(backend: Backend) {
        this.backend = backend
        isRunning = true
        thread(name = "terminal-reader", isDaemon = true) {
            try {
                val reader = backend.getInputStream().reader()
                val buf = CharArray(4096)
                while (true) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    val chunk = String(buf, 0, n).replace("\r", "")
                    main.post { append(chunk) }
                }
            } catch (_: IOException) {
            }
            isRunning = false
            // Shut down on the main thread, where write() runs, so no write meets a closed writer.
            main.post {
                writer.shutdown()
                client.onSessionFinished(this)
            }
        }
    }

    private fun append(chunk: String) {
        text.append(chunk)
        repeat(text.count { it == '\n' } + 1 - transcriptRows) { text.delete(0, text.indexOf("\n") + 1) }
        onUpdate?.invoke()
        client.onTextChanged(this)
    }

    /** Sends [data] to the backend, off the calling thread. */
    fun write(data: String) {
        val out = backend?.getOutputStream() ?: return
        if (writer.isShutdown) return
        writer.execute {
            try {
                out.write(data.toByteArray())
                out.flush()
            } catch (_: IOException) {
            }
        }
    }

    fun updateSize(columns: Int, rows: Int) {
        backend?.onResize(columns, rows)
    }
}
