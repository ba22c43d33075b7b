/*
 * Collects SSH connection settings from the form, saves them to the "profile" SharedPreferences
 * and hands them to SshSessionManager to open a shell session. onCreate binds the views and
 * restores the saved form before wiring the buttons. connect checks the fields, saves them and
 * disables the connect button, then waits for the manager's callback, which arrives on a
 * background thread. The callback is moved to the UI thread before it opens TerminalActivity or
 * shows the error. The resume button shows only while a terminal session is running, and another
 * button clears the "known_hosts" preferences that the manager uses for host key checks.
 */
package dev.gold.pocketssh

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var username: EditText
    private lateinit var password: EditText
    private lateinit var privateKey: EditText
    private lateinit var passphrase: EditText
    private lateinit var connectButton: Button
    private lateinit var resumeButton: Button
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        host = findViewById(R.id.host)
        port = findViewById(R.id.port)
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        privateKey = findViewById(R.id.private_key)
        passphrase = findViewById(R.id.passphrase)
        connectButton = findViewById(R.id.connect_btn)
        resumeButton = findViewById(R.id.resume_btn)
        status = findViewById(R.id.status)

        // This must come after the findViewById assignments above, because reading a lateinit
        // field before it is set throws.
        loadProfile()
        requestNotificationPermission()

        connectButton.setOnClickListener { connect() }
        resumeButton.setOnClickListener {
            startActivity(Intent(this, TerminalActivity::class.java))
        }
        findViewById<Button>(R.id.forget_hosts_btn).setOnClickListener {
            // The session manager builds its host key verifier from this same preferences file, so
            // clearing it affects every later connect.
            getSharedPreferences("known_hosts", MODE_PRIVATE).edit().clear().apply()
            Toast.makeText(this, "Remembered host keys cleared", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Offer a quick "resume" path when a session is still running.
        resumeButton.visibility =
            if (SshSessionManager.isConnected()) View.VISIBLE else View.GONE
    }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // No permission result is handled in this class, so connecting works whether or not
            // the user grants it.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun connect() {
        val profile = ConnectionProfile(
            host = host.text.toString().trim(),
            port = port.text.toString().trim().toIntOrNull() ?: 22,
            username = username.text.toString().trim(),
            password = password.text.toString(),
            privateKey = privateKey.text.toString().trim(),
            passphrase = passphrase.text.toString()
        )
        // The password is not checked, so an empty password with no key still goes on to
        // authentication.
        if (profile.host.isEmpty() || profile.username.isEmpty()) {
            status.text = getString(R.string.error_missing_fields)
            return
        }
        saveProfile(profile)
        // This blocks a second connect while one is in flight, and the callback turns it back on
        // after both success and failure.
        connectButton.isEnabled = false
        status.text = getString(R.string.status_connecting)

        // The application context is passed so the long-lived manager and client never hold this
        // activity. The callback runs on the connect thread, which is why it hops to the UI thread
        // before touching views.
        SshSessionManager.connect(applicationContext, profile, SilentSessionClient(applicationContext)) { error ->
            runOnUiThread {
                connectButton.isEnabled = true
                if (error == null) {
                    status.text = ""
                    startActivity(Intent(this, TerminalActivity::class.java))
                } else {
                    status.text = getString(R.string.status_failed, error)
                }
            }
        }
    }

    private fun loadProfile() {
        val prefs = getSharedPreferences("profile", MODE_PRIVATE)
        host.setText(prefs.getString("host", ""))
        // The "22" default matches the fallback port that connect uses.
        port.setText(prefs.getString("port", "22"))
        username.setText(prefs.getString("username", ""))
        // NOTE: credentials and keys are stored in plain SharedPreferences.
        password.setText(prefs.getString("password", ""))
        privateKey.setText(prefs.getString("private_key", ""))
        passphrase.setText(prefs.getString("passphrase", ""))
    }

    private fun saveProfile(p: ConnectionProfile) {
        getSharedPreferences("profile", MODE_PRIVATE).edit()
            .putString("host", p.host)
            .putString("port", p.port.toString())
            .putString("username", p.username)
            .putString("password", p.password)
            .putString("private_key", p.privateKey)
            .putString("passphrase", p.passphrase)
            .apply()
    }
}
