package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = JobTable.TABLE_NAME )
class JobTable (
    @PrimaryKey(autoGenerate = true)
    var id: Int,

    @ColumnInfo(name = "job_id")
    var jobId: String,

    @ColumnInfo(name = "job_status")
    var jobStatus: String,

    @ColumnInfo(name = "final_params")
    var finalParams: String

) {
    companion object  {
        const val TABLE_NAME = "jobs_delayed_uploader"
    }

    @Ignore
    constructor(
        jobId: String,
        jobStatus: String,
        finalParams: String,
    ) : this(0, jobId, jobStatus, finalParams)
}
