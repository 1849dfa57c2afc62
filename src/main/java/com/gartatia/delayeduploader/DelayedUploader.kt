package com.gartatia.delayeduploader

import android.content.Context
import androidx.work.WorkManager
import com.gartatia.delayeduploader.data.DUJobData
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.utils.constructFileUploadJobList
import com.gartatia.delayeduploader.utils.constructJob
import com.gartatia.delayeduploader.utils.getAllJobList
import com.gartatia.delayeduploader.utils.getAllJobListBy
import com.gartatia.delayeduploader.utils.getJobInfoByJobId

class DelayedUploader {

    // region Singleton instance
    companion object {
        private var instance: DelayedUploader? = null

        @Synchronized
        fun getInstance(): DelayedUploader {
            if (instance == null) {
                instance = DelayedUploader()
            }
            // The null check and assignment run under the companion lock, so concurrent callers
            // always receive the same instance.
            return instance!!
        }
    }
    // endregion

    /**
     * Adds a new job to the WorkManager Queue.
     * This is a suspend function
     *
     * context => Context used to get the WorkManager instance.
     * duJob => Job data (params, network configuration, notification) that will be uploaded.
     */
    suspend fun addNewJob(
        context: Context,
        duJob: DUJobData
    ) {
        val finalJob = constructJob(duJob)

        // Store all the information to the database
        val jobInfo = duJob.toJobInfo()
        // The job id is taken from the final request before saving, so the stored row and the
        // queued work share one id.
        jobInfo.info.jobId = finalJob.id.toString()
        // Notification rows are linked to the same final-request id; absent when no notification
        // data was given.
        jobInfo.notificationInfo?.parentJobId = finalJob.id.toString()

        val oneTimeWorkJobs = constructFileUploadJobList(jobInfo.params, duJob.networkConfiguration)
        // Saved before enqueueing, so the job row already exists when the queued work starts.
        DelayedUploaderDatabase.getInstance().duDao().saveNewJob(jobInfo)

        // All file-upload requests run first as one group, and the final request runs only after
        // they all succeed.
        WorkManager.getInstance(context).beginWith(oneTimeWorkJobs).then(finalJob).enqueue()
    }

    suspend fun getJobList() = getAllJobList()

    suspend fun getJobListBy(jobStatus: String) = getAllJobListBy(jobStatus)

    suspend fun getJobInfoBy(jobId: String) = getJobInfoByJobId(jobId)
}
