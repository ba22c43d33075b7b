/*
 * Starts an Apache MINA SSHD server on loopback with a port the OS picks, a generated EC host key,
 * both authenticators and one shell per channel. Each shell reads lines on its own daemon thread.
 * It writes each line back with any leading "echo " removed, then reports exit status 0 on "exit".
 * A WINCH listener records the client's terminal size for the tests to read. newHostKey installs a
 * fresh key provider, so later handshakes present a different host key.
 */
package dev.gold.pocketssh

import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.Signal
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ShellFactory
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyPairGenerator
import kotlin.concurrent.thread

/**
 * A real SSH server on 127.0.0.1 for the tests: user "user" with password "secret" or [userKey].
 * Its shell answers each line: `echo X` prints X, `exit` ends it; window changes land in [ptySize].
 */
class TestSshServer {
    /**
     * Written by the server's signal handling and read by polling test threads, hence volatile.
     */
    @Volatile
    var ptySize = ""

    val sshd: SshServer = SshServer.setUpDefaultServer()

    init {
        newHostKey()
        sshd.host = "127.0.0.1"
        // Port 0 lets the OS choose a free port; port then reads the bound one once start has run.
        sshd.port = 0
        sshd.apply {
            setPasswordAuthenticator { user, password, _ -> user == "user" && password == "secret" }
            // Only the single generated userKey is accepted, compared as a public key.
            setPublickeyAuthenticator { user, key, _ -> user == "user" && KeyUtils.compareKeys(key, userKey.public) }
            shellFactory = ShellFactory { Shell() }
            start()
        }
    }

    val port get() = sshd.port

    fun newHostKey() {
        // A provider with no file generates its key in memory, so each call gives new connections
        // a new key.
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider().apply { algorithm = "EC" }
    }

    private inner class Shell : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var exit: ExitCallback

        override fun setInputStream(stream: InputStream) { input = stream }
        override fun setOutputStream(stream: OutputStream) { output = stream }
        override fun setErrorStream(stream: OutputStream) {}
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}

        override fun start(channel: ChannelSession, env: Environment) {
            // Reads COLUMNS and LINES from the channel environment at every window change.
            env.addSignalListener({ _, _ -> ptySize = "${env.env["COLUMNS"]}x${env.env["LINES"]}" }, Signal.WINCH)
            // A daemon thread, so a read blocked on an idle channel cannot keep the JVM running.
            thread(isDaemon = true) {
                // readLine also ends a line at the "\r" that the terminal sends.
                input.bufferedReader().lineSequence().takeWhile { it != "exit" }.forEach {
                    // Lines without "echo " come back unchanged; "\r\n" ends each reply as a
                    // terminal expects.
                    output.write("${it.removePrefix("echo ")}\r\n".toByteArray())
                    output.flush()
                }
                // Reporting exit closes the channel, and the client then sees its input stream
                // end.
                exit.onExit(0)
            }
        }
    }

    companion object {
        /**
         * Generated once in the companion and shared by every server and test in the run.
         */
        val userKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()!!

        /** [userKey] in OpenSSH format, encrypted when [passphrase] is not empty. */
        fun privateKey(passphrase: String): String = ByteArrayOutputStream().also {
            // Without a passphrase the context is null, and the writer then emits an unencrypted
            // key.
            val encryption = OpenSSHKeyEncryptionContext().takeIf { passphrase.isNotEmpty() }
            encryption?.password = passphrase
            encryption?.cipherType = "256"
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", encryption, it)
        }.toString()
    }
}
