/*
 * Pairs one job row with every file row whose job_id equals that job's job_id, as Room fills it
 * through the Relation.
 */
package com.gartatia.delayeduploader.database.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.gartatia.delayeduploader.database.table.JobFileTable
import com.gartatia.delayeduploader.database.table.JobTable

data class JobDataFull(
    @Embedded
    var finalJob: JobTable,

    @Relation(
        parentColumn = "job_id",
        entityColumn = "job_id"
    )
    var jobFiles: List<JobFileTable>
)
