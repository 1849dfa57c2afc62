package com.gartatia.delayeduploader.database.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.gartatia.delayeduploader.database.table.JobInfoTable
import com.gartatia.delayeduploader.database.table.ParamInfoTable

/**
 * A job row with the param rows whose parent_job_id is its job_id.
 */
data class JobParamInfo(
    @Embedded
    var jobInfo: JobInfoTable,

    @Relation(
        parentColumn = "job_id",
        entityColumn = "parent_job_id"
    )
    var params: List<ParamInfoTable>
)
