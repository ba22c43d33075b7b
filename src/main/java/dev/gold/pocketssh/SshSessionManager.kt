package dev.gold.pocketssh

import android.content.Context
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient
import com.trilead.ssh2.Connection
import com.trilead.ssh2.Session
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Process-wide holder for the active SSH connection/session and the terminal emulator wrapping it.
 *
 * The [TerminalSession] and its scrollback live here rather than in [TerminalActivity], so the
 * session can be resumed from [MainActivity].
 */
object SshSessionManager {

    /** Scrollback rows kept by the terminal transcript. */
    private const val TRANSCRIPT_ROWS = 5000

    private var connection: Connection? = null
    private var shell: Session? = null
    private var ioExecutor: ExecutorService? = null

    /** Non-null once connect() succeeds; cleared by [disconnect()] or a new connect(). */
    var termSession: TerminalSession? = null
        private set

    /** Kept so [reconnect()] can replay the last attempted login without re-prompting the user. */
    var lastProfile: ConnectionProfile? = null
        private set

    /**
     * Returns false both when no session exists and when the emulator's session has stopped
     * running.
     */
    fun isConnected(): Boolean = termSession?.isRunning == true

    /**
     * Establishes an SSH connection, opens a PTY shell, and wraps it in a [TerminalSession].
     * Runs network I/O on a background thread and reports success/failure back on that thread;
     * the callback is responsible for any UI thread hop.
     */
    fun connect(
        context: Context,
        profile: ConnectionProfile,
        client: TerminalSessionClient,
        onResult: (error: String?) -> Unit
    ) {
        // The network calls block, so the whole sequence runs off the caller's thread.
        thread(name = "ssh-connect") {
            var conn: Connection? = null
            try {
                // The old session is torn down first, so even a failed attempt leaves nothing
                // connected.
                closePrevious()
                // This is set before login, so reconnect() also replays attempts that failed.
                lastProfile = profile

                val prefs = context.getSharedPreferences("known_hosts", Context.MODE_PRIVATE)
                conn = Connection(profile.host, profile.port)
                // Connect and key-exchange timeouts are both 15,000 ms, which is 15 seconds.
                conn.connect(TofuHostKeyVerifier(prefs), 15_000, 15_000)

                val authOk = if (profile.privateKey.isNotBlank()) {
                    conn.authenticateWithPublicKey(
                        profile.username,
                        profile.privateKey.toCharArray(),
                        profile.passphrase.ifEmpty { null }
                    )
                } else {
                    conn.authenticateWithPassword(profile.username, profile.password)
                }
                if (!authOk) {
                    throw IOException("Authentication failed")
                }

                val shellSession = conn.openSession()
                // The PTY starts at 80x24. The real size arrives later through
                // SshShellBackend.onResize.
                shellSession.requestPTY("xterm-256color", 80, 24, 0, 0, null)
                shellSession.startShell()

                // Read and discard stderr until the stream ends.
                thread(name = "ssh-stderr-drain", isDaemon = true) {
                    try {
                        val buf = ByteArray(4096)
                        while (shellSession.stderr.read(buf) != -1) { /* discard */ }
                    } catch (e: Exception) { /* stream closing */ }
                }

                val executor = Executors.newSingleThreadExecutor()
                val emu = TerminalSession(TRANSCRIPT_ROWS, client)
                emu.setBackend(SshShellBackend(shellSession, executor, conn))

                // State is published only after every step succeeds, so on failure these stay null
                // from closePrevious().
                connection = conn
                shell = shellSession
                ioExecutor = executor
                termSession = emu

                SshService.start(context)
                onResult(null)
            } catch (e: Exception) {
                // A failed login or shell request closes the connection it opened.
                conn?.close()
                // Exceptions without a message fall back to toString(), so the UI never gets a
                // null error.
                onResult(e.message ?: e.toString())
            }
        }
    }

    fun reconnect(context: Context, client: TerminalSessionClient, onResult: (error: String?) -> Unit) {
        val profile = lastProfile
        if (profile == null) {
            onResult("No previous connection to reconnect to")
            return
        }
        connect(context, profile, client, onResult)
    }

    fun disconnect(context: Context) {
        SshService.stop(context)
        closePrevious()
    }

    private fun closePrevious() {
        val oldShell = shell
        val oldConn = connection
        val oldExecutor = ioExecutor
        // References are cleared synchronously, so isConnected() turns false at once. The blocking
        // closes run on a separate daemon thread.
        shell = null
        connection = null
        ioExecutor = null
        termSession = null
        // When nothing was open, no teardown thread is started.
        if (oldShell == null && oldConn == null && oldExecutor == null) return
        thread(name = "ssh-teardown", isDaemon = true) {
            try { oldShell?.close() } catch (_: Exception) {}
            try { oldConn?.close() } catch (_: Exception) {}
            oldExecutor?.shutdown()
        }
    }
}
