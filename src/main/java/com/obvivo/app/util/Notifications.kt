package com.obvivo.app.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * The "signed out" notification, posted on its own channel when the server ends the
 * session. Tapping it opens the app. Skipped when notifications aren't allowed (API 33+).
 */
object Notifications {

    private const val CHANNEL_ID = "signed_out"
    private const val SIGNED_OUT_ID = 1001

    fun showSignedOut(context: Context) {
        // Before Android 13, posting needs no runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Perms.has(context, Manifest.permission.POST_NOTIFICATIONS)
        ) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Needed on API 26+ before posting. Creating a channel that already exists does not reset
        // its importance.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Signed out", NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Can be null; the notification is then posted with no tap action.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val tap = launch?.let {
            // The immutable flag is required from Android 12. UPDATE_CURRENT refreshes the intent
            // kept for request code 0.
            PendingIntent.getActivity(
                context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("Signed out")
            .setContentText("Your session ended. Sign in again to keep your calls syncing.")
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // A fixed id, so repeated sign-outs replace one notification, and cancelSignedOut removes
        // it.
        manager.notify(SIGNED_OUT_ID, notification)
    }

    fun cancelSignedOut(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(SIGNED_OUT_ID)
    }
}
