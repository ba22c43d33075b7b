/*
 * Runs an unbound foreground service whose only work is posting an ongoing low-importance
 * notification on each start. Callers use the companion's start and stop helpers, which both
 * target the same explicit component, so the notification lasts from start until stop.
 */
package dev.gold.pocketssh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the process alive, with an ongoing notification, while an SSH
 * session runs.
 */
class SshService : Service() {

    /**
     * Binding is refused, so the service lives only through start and stop calls.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creating a channel with an id that already exists does not add a second one, so every start
     * may run this.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload_done)
            .setContentTitle(getString(R.string.notif_session_title))
            .setContentText(getString(R.string.notif_session_text))
            .setOngoing(true)
            .build()
        // A service launched with startForegroundService must call startForeground promptly or the
        // system stops the app; the fixed id 1 makes repeated starts replace one notification.
        startForeground(1, notification)
        // If the process is killed, the system does not recreate the service, so no notification
        // outlives a session.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "session"

        fun start(context: Context) {
            // ContextCompat picks startForegroundService on API 26 and later and plain
            // startService before.
            ContextCompat.startForegroundService(context, Intent(context, SshService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SshService::class.java))
        }
    }
}
