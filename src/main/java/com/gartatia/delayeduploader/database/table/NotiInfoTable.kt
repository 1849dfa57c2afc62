/*
 * Room entity holding one notification's title, body, flags and icon, tied to a job through
 * parentJobId. Room builds rows through the full constructor because the other one is marked
 * @Ignore. Callers use the shorter constructor, which leaves id at 0 so that an insert gets a
 * generated key.
 */
package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = NotiInfoTable.TABLE_NAME)
class NotiInfoTable{
    companion object {
        const val TABLE_NAME            = "notification_info_"
    }

    /**
     * With autoGenerate, an id of 0 is treated as unset, so Room assigns the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int =0

    @ColumnInfo(name="parent_job_id")
    var parentJobId: String

    @ColumnInfo(name="notification_id")
    var notificationId: Int = 0

    @ColumnInfo(name="title")
    var title: String

    @ColumnInfo(name="body")
    var body: String

    @ColumnInfo(name="auto_cancel")
    var autoCancel: Boolean = true

    @ColumnInfo(name="vibrate")
    var vibrate: Boolean = true

    @ColumnInfo(name="sound")
    var sound: Boolean = true

    @ColumnInfo(name="icon")
    var icon: Int = -1

    constructor(id: Int, parentJobId: String, notificationId: Int, title: String, body: String, autoCancel: Boolean, vibrate: Boolean, sound: Boolean, icon: Int) {
        this.id = id
        this.parentJobId = parentJobId
        this.notificationId = notificationId
        this.title = title
        this.body = body
        this.autoCancel = autoCancel
        this.vibrate = vibrate
        this.sound = sound
        this.icon = icon
    }

    /**
     * The three flag parameters default to true, so callers can skip them and pass icon by name.
     */
    @Ignore
    constructor(parentJobId: String, notificationId: Int, title: String, body: String,
                autoCancel: Boolean = true, vibrate: Boolean = true, sound: Boolean = true, icon: Int) {
        this.parentJobId = parentJobId
        this.notificationId = notificationId
        this.title = title
        this.body = body
        this.autoCancel = autoCancel
        this.vibrate = vibrate
        this.sound = sound
        this.icon = icon
    }
}
