/*
 * Holds the settings for one notification: id, title, body, vibration, sound and drawable icon;
 * autoCancel defaults to true.
 */
package com.gartatia.delayeduploader.data

import androidx.annotation.DrawableRes

data class DUNotificationData(
    var notificationId: Int,
    var title: String,
    var body: String,
    var autoCancel: Boolean = true,
    var vibrate: Boolean,
    var sound: Boolean,
    @DrawableRes var notificationIcon: Int,
)
