/*
 * Top-level suspend shortcuts that query the DAO of the library database. They return all jobs,
 * jobs with a given status string, or one JobInfo looked up by job id. They need
 * DelayedUploaderDatabase to be initialized first.
 */
package com.gartatia.delayeduploader.utils

import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.database.relation.JobInfo
import com.gartatia.delayeduploader.database.table.JobInfoTable

public suspend fun getAllJobList(): List<JobInfoTable>? {
    return DelayedUploaderDatabase.getInstance().duDao().getAllJobs()
}

public suspend fun getAllJobListBy(jobStatus: String): List<JobInfoTable>? {
    return DelayedUploaderDatabase.getInstance().duDao().getAllJobs(jobStatus)
}

public suspend fun getJobInfoByJobId(jobId: String): JobInfo? {
    return DelayedUploaderDatabase.getInstance().duDao().getJobInfoBy(jobId)
}
