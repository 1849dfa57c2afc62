package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per queued job, keyed by the id of its final work request; jobParams holds the final
 * params as JSON text.
 */
@Entity(tableName = JobInfoTable.TABLE_NAME)
class JobInfoTable(
    @PrimaryKey
    @ColumnInfo(name = "job_id")
    var jobId: String,

    @ColumnInfo(name = "job_status")
    var jobStatus: String,

    @ColumnInfo(name = "job_params")
    var jobParams: String?,

    @ColumnInfo(name = "clear_after_submit")
    var clearAfterSubmit: Boolean
) {
    companion object {
        /**
         * As with file_info_, this name is part of the schema Room checks against version 1.
         */
        const val TABLE_NAME = "job_info_"
    }
}
