/*
 * Shows the session held by SshSessionManager in a TerminalView and writes each typed line to it.
 * Reconnect asks the manager for a new session. Once the callback reports success, the view is
 * re-attached to that session. A failure shows as a toast instead.
 */
package dev.gold.pocketssh

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.termux.view.TerminalView

/** Shows [SshSessionManager.termSession] and sends the typed lines to the remote shell. */
class TerminalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terminal)

        val terminal = findViewById<TerminalView>(R.id.terminal_view)
        val input = findViewById<EditText>(R.id.input)
        // With no session yet the view stays empty until a reconnect succeeds.
        SshSessionManager.termSession?.let { terminal.attachSession(it) }

        findViewById<Button>(R.id.send_btn).setOnClickListener {
            // "\r" is what a terminal sends for Enter; with no session the input is still cleared
            // and the text is dropped.
            SshSessionManager.termSession?.write(input.text.toString() + "\r")
            input.text.clear()
        }
        findViewById<Button>(R.id.reconnect_btn).setOnClickListener {
            SshSessionManager.reconnect(applicationContext, SilentSessionClient(applicationContext)) { error ->
                runOnUiThread {
                    // Read again here because a successful reconnect has replaced the session the
                    // view showed.
                    val session = SshSessionManager.termSession
                    if (error == null && session != null) {
                        terminal.attachSession(session)
                    } else {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
