/*
 * Runs the bridge as a foreground service. A start intent posts an ongoing low-importance
 * notification, then initialises and starts Bridge. An intent with the STOP action stops Bridge
 * and removes the notification before the service ends.
 */
package com.renrevik.atvbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Foreground service that keeps the HTTP bridge running while the app is in the background. */
class BridgeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The STOP check runs before anything else, so a stop request never posts the notification
        // or restarts the bridge.
        if (intent?.action == "com.renrevik.atvbridge.STOP") {
            Bridge.stopBridge()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("bridge", "Bridge", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = Notification.Builder(this, "bridge")
            .setContentTitle("TV Remote Bridge")
            .setContentText("Bridge running on port 8080")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
        Bridge.init(this)
        Bridge.startBridge()
        // START_STICKY lets the system restart the service with a null intent, which is not STOP,
        // so the bridge starts again.
        return START_STICKY
    }
}
