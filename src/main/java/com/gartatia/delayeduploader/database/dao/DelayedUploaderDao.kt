/*
 * Room data access for two tables linked by job_id: jobs and the files that belong to each job. A
 * job and its files are written together by insertNewJob and read back together by getJobDataFull.
 * deleteJobDataFully removes the files and then the job, in one transaction.
 */
package com.gartatia.delayeduploader.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.gartatia.delayeduploader.database.relation.JobDataFull
import com.gartatia.delayeduploader.database.table.JobFileTable
import com.gartatia.delayeduploader.database.table.JobTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Dao
interface DelayedUploaderDao {

    /**
     * A row that conflicts with an existing one replaces it. The returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addNewJobData(jobTable: JobTable): Long

    @Query("SELECT * FROM jobs_delayed_uploader")
    suspend fun getAllJobData(): List<JobTable>

    @Query("SELECT * FROM jobs_delayed_uploader WHERE job_id == :job_id")
    suspend fun getJobData(job_id: String): JobTable

    @Query("DELETE FROM jobs_delayed_uploader WHERE job_id == :job_id")
    suspend fun deleteJobData(job_id: String)


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addNewJobFileData(jobFileTable: JobFileTable): Long

    @Query("SELECT * FROM job_file_delayed_uploader WHERE job_id == :job_id")
    suspend fun getJobFilesByJobId(job_id: String): List<JobFileTable>

    @Query("SELECT * FROM job_file_delayed_uploader WHERE file_path == :filePath")
    suspend fun getJobFileDataByFilePath(filePath: String): JobFileTable

    /**
     * This is not a suspend function, so callers must run it off the main thread. It overwrites
     * the row matching the entity's primary key.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun addUploadedFileName(jobFileTable: JobFileTable)

    @Query("SELECT * FROM job_file_delayed_uploader")
    suspend fun getAllJobFilesData(): List<JobFileTable>

    /**
     * Only rows whose is_uploaded text is exactly "completed" count as uploaded.
     */
    @Query("SELECT * FROM job_file_delayed_uploader WHERE job_id == :job_id AND is_uploaded == \"completed\" ")
    suspend fun getUploadedJobFilesByJobId(job_id: String): List<JobFileTable>

    @Query("DELETE FROM job_file_delayed_uploader WHERE job_id == :job_id")
    suspend fun deleteJobFileByJobId(job_id: String)

    /**
     * The job row is written first, then each file row. Being one transaction, a failure part-way
     * rolls back every insert.
     */
    @Transaction
    suspend fun insertNewJob(jobData: JobDataFull) {
        withContext(Dispatchers.IO) {
            addNewJobData(jobData.finalJob)
            for (jobFile in jobData.jobFiles) {
                addNewJobFileData(jobFile)
            }
        }
    }

    /**
     * The transaction keeps the job query and Room's separate file lookup consistent with each
     * other.
     */
    @Transaction
    @Query("SELECT * FROM jobs_delayed_uploader WHERE job_id = :jobId")
    suspend fun getJobDataFull(jobId: String): JobDataFull

    @Transaction
    suspend fun deleteJobDataFully(jobId: String) {
        withContext(Dispatchers.IO) {
            // File rows go before the job row, and both deletes share the transaction.
            deleteJobFileByJobId(jobId)
            deleteJobData(jobId)
        }
    }


}
