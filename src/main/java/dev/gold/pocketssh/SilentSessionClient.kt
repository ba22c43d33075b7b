package dev.gold.pocketssh

import android.content.Context
import android.util.Log
import com.termux.terminal.TerminalSession
import com.termux.terminal.TerminalSessionClient

/**
 * Minimal [TerminalSessionClient]: title/color/bell/clipboard callbacks are no-ops.
 * Only errors and warnings are logged. When the remote shell of the current session ends, the
 * session is disconnected.
 */
class SilentSessionClient(private val context: Context) : TerminalSessionClient {
    override fun onTextChanged(changedSession: TerminalSession) {}
    override fun onTitleChanged(changedSession: TerminalSession) {}
    override fun onSessionFinished(finishedSession: TerminalSession) {
        // A reconnect also ends the old session's stream: that must not tear down the new one.
        if (SshSessionManager.termSession === finishedSession) SshSessionManager.disconnect(context)
    }
    override fun onCopyTextToClipboard(session: TerminalSession, text: String?) {}
    override fun onPasteTextFromClipboard(session: TerminalSession?) {}
    override fun onBell(session: TerminalSession) {}
    override fun onColorsChanged(session: TerminalSession) {}
    override fun onTerminalCursorStateChange(state: Boolean) {}
    override fun getTerminalCursorStyle(): Int? = null
    /**
     * A null tag or message is replaced with a default, so nulls never reach android.util.Log.
     */
    override fun logError(tag: String?, message: String?) { Log.e(tag ?: "PocketSSH", message ?: "") }
    override fun logWarn(tag: String?, message: String?) { Log.w(tag ?: "PocketSSH", message ?: "") }
    /**
     * Info, debug and verbose output is deliberately dropped.
     */
    override fun logInfo(tag: String?, message: String?) {}
    override fun logDebug(tag: String?, message: String?) {}
    override fun logVerbose(tag: String?, message: String?) {}
    override fun logStackTraceWithMessage(tag: String?, message: String?, e: Exception?) {
        Log.e(tag ?: "PocketSSH", message ?: "", e)
    }
    override fun logStackTrace(tag: String?, e: Exception?) {
        // No message is supplied, so an empty string is logged alongside the stack trace.
        Log.e(tag ?: "PocketSSH", "", e)
    }
}
