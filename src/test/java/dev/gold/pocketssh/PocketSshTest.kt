/*
 * Robolectric tests that drive MainActivity, TerminalActivity and SshService against a real SSH
 * server listening on loopback. Helpers fill the form as a user would and press Connect. waitFor
 * then polls while idling the main looper, so results posted there by background threads get run.
 * SshSessionManager keeps its state across tests, so tearDown disconnects it and stops the server
 * after each one. The cases cover password and key login, form checks, the remembered profile,
 * host-key trust, terminal output and size, reconnect, resume, the notification and an exit sent
 * to the server.
 */
package dev.gold.pocketssh

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.termux.view.TerminalView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class PocketSshTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, port
     * and host key.
     */
    private val server = TestSshServer()

    @After
    fun tearDown() {
        // The manager is a global object, so a session left open would leak into the next test.
        SshSessionManager.disconnect(app)
        server.sshd.stop(true)
    }

    /**
     * Polls every 20 ms for up to 20 s, failing with "timed out". Idling the main looper runs
     * callbacks such as transcript appends and connect results, which Robolectric otherwise holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun form(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.status() = findViewById<TextView>(R.id.status).text.toString()

    /** Fills the form as a user would, presses Connect and waits for the result. */
    private fun connect(
        password: String = "secret", key: String = "", passphrase: String = "",
        port: String = server.port.toString(), host: String = "127.0.0.1"
    ): MainActivity = form().apply {
        // Every field is set, even to "", so values from a remembered profile cannot leak into the
        // attempt.
        mapOf(
            R.id.host to host, R.id.port to port, R.id.username to "user", R.id.password to password,
            R.id.private_key to key, R.id.passphrase to passphrase
        ).forEach { (id, value) -> findViewById<EditText>(id).setText(value) }
        val button = findViewById<Button>(R.id.connect_btn)
        button.performClick()
        // The button being enabled again is taken as the end of the attempt, whether it succeeded
        // or failed.
        waitFor { button.isEnabled }
    }

    private fun opensTerminal(form: MainActivity) {
        // Success leaves the status line empty and launches TerminalActivity.
        assertEquals("", form.status())
        assertEquals(TerminalActivity::class.java.name, shadowOf(form).nextStartedActivity.component!!.className)
        assertTrue(SshSessionManager.isConnected())
    }

    /**
     * visible() attaches the window so the view gets a size, from which TerminalView derives
     * columns and rows.
     */
    private fun terminal(intent: Intent? = null): TerminalActivity =
        Robolectric.buildActivity(TerminalActivity::class.java, intent).setup().visible().get()

    private fun TerminalActivity.view() = findViewById<TerminalView>(R.id.terminal_view)

    private fun TerminalActivity.send(line: String) {
        findViewById<EditText>(R.id.input).setText(line)
        findViewById<Button>(R.id.send_btn).performClick()
    }

    private fun TerminalActivity.runs(word: String) {
        send("echo $word")
        // The server answers with the word and "\r\n"; the transcript keeps only "\n", so matching
        // it waits for the whole line.
        waitFor { view().text.contains("$word\n") }
    }

    @Test
    fun startShowsTheForm() {
        val form = form()
        for (id in listOf(R.id.host, R.id.port, R.id.username, R.id.password, R.id.private_key, R.id.passphrase,
                R.id.connect_btn, R.id.forget_hosts_btn, R.id.status)) {
            assertTrue(form.findViewById<View>(id).isShown)
        }
        // The resume button stays hidden while there is no session.
        assertFalse(form.findViewById<View>(R.id.resume_btn).isShown)
        assertTrue(form.supportActionBar!!.isShowing)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(form).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun connectWithPasswordOpensTheTerminal() {
        opensTerminal(connect())
    }

    @Test
    fun connectWithPrivateKeyWithAndWithoutPassphrase() {
        for (passphrase in listOf("", "key pass")) {
            // The password is wrong, so only the key can authenticate; with an empty passphrase
            // the key is written unencrypted.
            opensTerminal(connect(password = "wrong", key = TestSshServer.privateKey(passphrase), passphrase = passphrase))
        }
    }

    @Test
    fun formChecksAndFailuresShowInTheStatusLine() {
        // An empty host is rejected by the form before any connection is made.
        assertEquals(app.getString(R.string.error_missing_fields), connect(host = "").status())
        assertEquals("Connection failed: Authentication failed", connect(password = "wrong").status())
        waitFor { server.sshd.activeSessions.isEmpty() }
        // Binds a free port, then closes it, so nothing listens there and the connection attempt
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(connect(port = closedPort.toString()).status().startsWith("Connection failed: There was a problem"))
        assertFalse(SshSessionManager.isConnected())
    }

    @Test
    fun formRemembersTheLastAttemptAndTakesPort22ForNonNumeric() {
        // The trailing space in the password must survive as typed, and "abc" must turn into port
        // 22 in the saved profile.
        connect(password = "pw ", passphrase = "phrase", port = "abc", host = "127.0.0.2")
        val form = form()
        assertEquals(22, SshSessionManager.lastProfile!!.port)
        // Checks that the app opts out of backup, since the saved form includes the password.
        assertEquals(0, app.applicationInfo.flags and ApplicationInfo.FLAG_ALLOW_BACKUP)
        mapOf(R.id.host to "127.0.0.2", R.id.port to "22", R.id.username to "user", R.id.password to "pw ",
            R.id.private_key to "", R.id.passphrase to "phrase")
            .forEach { (id, value) -> assertEquals(value, form.findViewById<EditText>(id).text.toString()) }
    }

    @Test
    fun hostKeyIsTrustedOnFirstUseOnly() {
        opensTerminal(connect())
        opensTerminal(connect())
        // The verifier stored the first key, so the changed key makes the handshake fail with this
        // message.
        server.newHostKey()
        val form = connect()
        assertEquals("Connection failed: There was a problem while connecting to 127.0.0.1:${server.port}", form.status())
        assertFalse(SshSessionManager.isConnected())
    }

    @Test
    fun forgetHostKeysAcceptsAChangedKey() {
        opensTerminal(connect())
        server.newHostKey()
        // Clearing the stored keys lets the next connect trust the new key as a first use.
        form().findViewById<Button>(R.id.forget_hosts_btn).performClick()
        assertEquals("Remembered host keys cleared", ShadowToast.getTextOfLatestToast())
        opensTerminal(connect())
    }

    @Test
    fun terminalShowsTheOutputOfASentCommand() {
        connect()
        val terminal = terminal()
        terminal.runs("hello-pocket")
        assertEquals("", terminal.findViewById<EditText>(R.id.input).text.toString())
    }

    @Test
    fun terminalSizeReachesTheServer() {
        connect()
        val view = terminal().view()
        // The server's WINCH listener records the size; polling until it equals the view's
        // computed columns and rows.
        waitFor { server.ptySize == "${view.columns}x${view.rows}" }
        assertTrue(view.columns > 1 && view.rows > 1)
    }

    @Test
    fun reconnectStartsANewSession() {
        // Clears the private static field by reflection, so Reconnect has no profile to use.
        SshSessionManager::class.java.getDeclaredField("lastProfile").apply { isAccessible = true }.set(null, null)
        val terminal = terminal()
        terminal.findViewById<Button>(R.id.reconnect_btn).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "No previous connection to reconnect to" }

        connect()
        val old = SshSessionManager.termSession!!
        terminal.findViewById<Button>(R.id.reconnect_btn).performClick()
        // Identity comparison: a new session object must have replaced the old one.
        waitFor { SshSessionManager.isConnected() && SshSessionManager.termSession !== old }
        // The old session's end must leave the new one and its service running.
        waitFor { !old.isRunning }
        terminal.runs("again")
        assertTrue(SshSessionManager.isConnected())
        // No service stop was recorded, so the end of the old session did not stop the service.
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun resumeShowsTheSameSession() {
        connect()
        terminal().runs("before")
        val form = form()
        val resume = form.findViewById<Button>(R.id.resume_btn)
        assertTrue(resume.isShown)
        resume.performClick()
        // The form's resume intent opens a new TerminalActivity; earlier output in its view shows
        // the same session object was attached.
        assertTrue(terminal(shadowOf(form).nextStartedActivity).view().text.contains("before\n"))
    }

    @Test
    fun sessionNotificationShowsWhileConnected() {
        connect()
        val intent = shadowOf(app).nextStartedService
        // Robolectric does not run started services, so the test builds the service from the
        // recorded intent and calls onStartCommand itself.
        val service = Robolectric.buildService(SshService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_session_title), notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.notif_session_text), notification.extras.getString("android.text"))
        // setOngoing(true) shows up as FLAG_ONGOING_EVENT.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        SshSessionManager.disconnect(app)
        assertEquals(SshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun exitOnTheServerDisconnects() {
        connect()
        terminal().send("exit")
        // "exit" makes the server end the shell, the session's input closes, and the manager drops
        // its session.
        waitFor { SshSessionManager.termSession == null }
        assertEquals(SshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(form().findViewById<View>(R.id.resume_btn).isShown)
    }
}
