package dev.gold.pocketssh

import android.content.SharedPreferences
import android.util.Base64
import com.trilead.ssh2.ServerHostKeyVerifier

/**
 * Trust on first use: the first host key seen for a host and port is stored in [prefs] and
 * accepted; later only that same key is accepted.
 */
class TofuHostKeyVerifier(private val prefs: SharedPreferences) : ServerHostKeyVerifier {

    override fun verifyServerHostKey(
        hostname: String,
        port: Int,
        serverHostKeyAlgorithm: String,
        serverHostKey: ByteArray
    ): Boolean {
        val id = "$hostname:$port"
        val key = Base64.encodeToString(serverHostKey, Base64.NO_WRAP)
        val known = prefs.getString(id, null)
        if (known == null) {
            prefs.edit().putString(id, key).apply()
            return true
        }
        return known == key
    }
}
