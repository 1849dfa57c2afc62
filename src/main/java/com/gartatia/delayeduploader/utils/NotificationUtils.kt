package com.gartatia.delayeduploader.utils

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.gartatia.delayeduploader.database.table.NotiInfoTable

object NotificationUtils {

    private const val CHANNEL_NAME = "Uploads"

    /**
     * Posts the stored notification of a submitted job. From Android O on, a channel decides
     * vibration and sound and can't change them later, so each combination has its own channel;
     * before O the notification's defaults decide.
     */
    fun newNotification(context: Context, notiInfo: NotiInfoTable) {
        val manager = NotificationManagerCompat.from(context)
        // For example, vibrate true and sound false gives
        // delayed_uploader_vibrate_true_sound_false, so there are at most four channels.
        val channelId = "delayed_uploader_vibrate_${notiInfo.vibrate}_sound_${notiInfo.sound}"
        val channel = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(CHANNEL_NAME)
            .setVibrationEnabled(notiInfo.vibrate)
        // Without this the channel keeps the default sound. A null Uri turns sound off for the
        // whole channel.
        if (!notiInfo.sound) channel.setSound(null, null)
        // Creating an id that already exists leaves that channel's vibration and sound as they
        // were first set.
        manager.createNotificationChannel(channel.build())

        var defaults = 0
        if (notiInfo.vibrate) defaults = defaults or NotificationCompat.DEFAULT_VIBRATE
        if (notiInfo.sound) defaults = defaults or NotificationCompat.DEFAULT_SOUND

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(notiInfo.icon)
            .setContentTitle(notiInfo.title)
            .setContentText(notiInfo.body)
            .setAutoCancel(notiInfo.autoCancel)
            .setDefaults(defaults)
            .build()
        // A later job with the same notificationId replaces this notification instead of adding
        // one.
        manager.notify(notiInfo.notificationId, notification)
    }
}
