/*
 * Initializes DelayedUploaderDatabase with the application context when the process starts, before
 * any activity runs.
 */
package com.gartatia.delayeduploader.utils

import android.app.Application
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase

open class DelayedUploaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DelayedUploaderDatabase.initialize(this)
    }
}
