package dev.gold.pocketssh

/**
 * Built from the form on each connect and saved as-is to SharedPreferences.
 */
data class ConnectionProfile(
    val host: String,
    val port: Int,
    val username: String,
    /** Used only when [privateKey] is blank. */
    val password: String,
    /** Private key contents; takes precedence over [password] when non-blank. */
    val privateKey: String,
    val passphrase: String
)
