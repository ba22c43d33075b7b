package dev.gold.pocketssh

import com.termux.terminal.TerminalSession
import com.trilead.ssh2.Connection
import com.trilead.ssh2.Session
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ExecutorService

/**
 * A [TerminalSession.Backend] backed by a live SSH shell session.
 * Resizing and closing run on [executor].
 */
class SshShellBackend(
    private val shellSession: Session,
    private val executor: ExecutorService,
    private val conn: Connection
) : TerminalSession.Backend {

    override fun getInputStream(): InputStream = shellSession.stdout

    override fun getOutputStream(): OutputStream = shellSession.stdin

    /**
     * The executor is single-threaded, so resizes and close run in submission order. A close
     * therefore follows any pending resize.
     */
    override fun onResize(columns: Int, rows: Int) {
        // Resize the remote PTY asynchronously on the executor.
        executor.execute {
            try {
                shellSession.resizePTY(columns, rows, 0, 0)
            } catch (e: Exception) { /* Connection may already be closing */ }
        }
    }

    override fun close() {
        // The shell channel is closed before its connection, and each step's failure is ignored so
        // the other still runs.
        executor.execute {
            try { shellSession.close() } catch (e: Exception) {}
            try { conn.close() } catch (e: Exception) {}
        }
    }
}
