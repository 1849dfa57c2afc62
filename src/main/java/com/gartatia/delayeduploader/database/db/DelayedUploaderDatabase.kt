/*
 * Keeps the library's Room database, built from six entity tables at schema version 1, in a
 * process-wide field of the companion object. initialize must run before getInstance; otherwise
 * getInstance throws IllegalStateException through error(). Both functions are @Synchronized on
 * the companion, so a caller never reads the field while it is being assigned.
 */
package com.gartatia.delayeduploader.database.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.gartatia.delayeduploader.database.dao.DUDao
import com.gartatia.delayeduploader.database.dao.DelayedUploaderDao
import com.gartatia.delayeduploader.database.table.FileInfoTable
import com.gartatia.delayeduploader.database.table.JobFileTable
import com.gartatia.delayeduploader.database.table.JobInfoTable
import com.gartatia.delayeduploader.database.table.JobTable
import com.gartatia.delayeduploader.database.table.NotiInfoTable
import com.gartatia.delayeduploader.database.table.ParamInfoTable

/**
 * The library's Room database; the application initialises it once in onCreate, and every other
 * part reaches it through getInstance().
 */
@Database(
    entities = [JobInfoTable::class, ParamInfoTable::class, FileInfoTable::class,
        NotiInfoTable::class, JobTable::class, JobFileTable::class],
    version = 1,
    exportSchema = false
)
abstract class DelayedUploaderDatabase : RoomDatabase() {

    /**
     * internal keeps this DAO visible only inside the library's module. Room's generated subclass
     * implements both DAO accessors.
     */
    internal abstract fun duDao(): DUDao

    abstract fun delayedUploaderDao(): DelayedUploaderDao

    companion object {
        private const val DATABASE_NAME = "delayed_uploader.db"
        /**
         * Stays null until initialize runs. Each later initialize builds a new database and
         * replaces this reference, while callers that already hold the earlier instance keep it.
         */
        private var instance: DelayedUploaderDatabase? = null

        @Synchronized
        fun initialize(context: Context) {
            // Using the application context keeps the database from holding on to an Activity or
            // Service passed in as context.
            instance = Room.databaseBuilder(
                context.applicationContext,
                DelayedUploaderDatabase::class.java,
                DATABASE_NAME
            ).build()
        }

        @Synchronized
        fun getInstance(): DelayedUploaderDatabase =
            instance ?: error("DelayedUploaderDatabase.initialize(context) was not called")
    }
}
