/*
 * Runs as a foreground service while the screen is shared. Each start command ensures a
 * low-importance notification channel exists, builds an ongoing notice telling the user their
 * screen is visible, and promotes the service to the foreground with the media projection type.
 * The companion start and stop helpers are the entry points callers use.
 */
package com.mibevan.board

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** Foreground service kept running while the screen is being shared */
class ShareService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, so repeated start commands reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Screen share", NotificationManager.IMPORTANCE_LOW))
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("You're sharing your screen")
            .setContentText("Your room sees your screen. Stop sharing from the room controls.")
            .setSmallIcon(R.drawable.ic_share_screen)
            .build()
        // Declaring the media projection type ties the foreground notification to screen capture,
        // and the notice stays until the service stops.
        startForeground(NOTIF_ID, notif, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        // If the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "mibevan_share"
        private const val NOTIF_ID = 77
        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, ShareService::class.java)) }
        /**
         * Any exception from stopService is swallowed, so calling stop when nothing runs has no
         * visible effect.
         */
        fun stop(ctx: Context) { try { ctx.stopService(Intent(ctx, ShareService::class.java)) } catch (e: Exception) {} }
    }
}
