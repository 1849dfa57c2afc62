/*
 * Persists upload jobs in Room as a tree: one job row, its param rows, each param's file rows and
 * an optional notification row. Saving writes the job first, stamps each param with the job id and
 * inserts it, then stamps each of that param's files with the param's generated row id before
 * inserting them. Reading rebuilds the tree in the same order: job with params, then each param's
 * files, then the notification. Deleting goes the other way, removing files, then params, then the
 * job row.
 */
package com.gartatia.delayeduploader.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.gartatia.delayeduploader.database.relation.JobInfo
import com.gartatia.delayeduploader.database.relation.JobParamInfo
import com.gartatia.delayeduploader.database.relation.ParamFileInfo
import com.gartatia.delayeduploader.database.table.FileInfoTable
import com.gartatia.delayeduploader.database.table.JobInfoTable
import com.gartatia.delayeduploader.database.table.NotiInfoTable
import com.gartatia.delayeduploader.database.table.ParamInfoTable

@Dao
internal interface DUDao {

    /**
     * REPLACE overwrites a row whose key already exists, and the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJobInfo(jobInfoTable: JobInfoTable): Long

    @Query(value = "DELETE FROM job_info_ WHERE job_id == :jobId")
    suspend fun deleteJobInfoBy(jobId: String)

    @Query(value = "SELECT * FROM job_info_ WHERE job_id == :jobId")
    suspend fun getJobInfoTableBy(jobId: String): JobInfoTable?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateJobInfoBy(jobInfoTable: JobInfoTable)

    @Query(value = "SELECT * FROM job_info_")
    suspend fun getAllJobs(): List<JobInfoTable>
    
    /**
     * The status is matched as an exact string, so it must be stored in the same form it is
     * queried with.
     */
    @Query(value = "SELECT * FROM job_info_ WHERE job_status == :jobStatus")
    suspend fun getAllJobs(jobStatus: String): List<JobInfoTable>



    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJobParamInfo(paramInfoTable: ParamInfoTable): Long

    @Query(value = "DELETE FROM param_info_ WHERE parent_job_id == :parentJobId")
    suspend fun deleteJobParamBy(parentJobId: String)


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFileInfo(fileInfoTable: FileInfoTable): Long

    /**
     * Removes every file row with this path, unlike the entity overload below, which removes by
     * primary key.
     */
    @Query(value = "DELETE FROM file_info_ WHERE file_path == :filePath")
    suspend fun deleteFileInfoBy(filePath: String)

    @Query(value = "SELECT * FROM file_info_ WHERE file_path == :filePath ")
    suspend fun getFileInfoBy(filePath: String): FileInfoTable?

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateFileInfo(fileInfoTable: FileInfoTable)


    @Delete
    suspend fun deleteFileInfoBy(fileInfoTable: FileInfoTable)



    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNotificationInfo(notiInfoTable: NotiInfoTable): Long

    @Query(value = "SELECT * FROM notification_info_ WHERE parent_job_id = :jobId")
    suspend fun getNotiInfoBy(jobId: String): NotiInfoTable?






    @Transaction
    suspend fun saveNewJob(jobInfo : JobInfo){
        insertJobInfo(jobInfo.info)

        // save params
        jobInfo.params.forEach {
            // Params must carry the job id before insert, because deleteJobParamBy and the
            // relation queries find them only through parent_job_id.
            it.paramInfo.parentJobId = jobInfo.info.jobId
            saveParamInfo(it)
        }

        // save notification
        jobInfo.notificationInfo?.let {
            // The notification is inserted unchanged, so the caller must already have set its
            // parent_job_id for getNotiInfoBy to find it.
            insertNotificationInfo(it)
        }
    }

    @Transaction
    private suspend fun saveParamInfo(paramFileInfo: ParamFileInfo) {
        // The generated row id links the param to its files. For example, if the param gets id 7,
        // every file in it is stored with parentParamId 7.
        val paramId = insertJobParamInfo(paramFileInfo.paramInfo).toInt()
        paramFileInfo.files.forEach {
            it.parentParamId = paramId
            insertFileInfo(it)
        }
    }






    @Transaction
    @Query("SELECT * FROM job_info_ WHERE job_id == :jobId")
    suspend fun getJobParamInfoBy(jobId: String): JobParamInfo?

    @Transaction
    @Query("SELECT * FROM param_info_ WHERE id == :paramId")
    suspend fun getParamFileInfo(paramId: Int): ParamFileInfo



    @Transaction
    suspend fun getJobInfoBy(jobId: String): JobInfo? {
        // An unknown jobId has no job row, and is reported as null.
        val jobParamInfo = getJobParamInfoBy(jobId) ?: return null

        val paramFileList = ArrayList<ParamFileInfo>()
        // Runs one extra query per param, so a job with 3 params costs 4 reads plus the
        // notification read.
        jobParamInfo.params.forEach {
            paramFileList.add(getParamFileInfo(it.id))
        }

        val notificationInfo = getNotiInfoBy(jobId)

        return JobInfo(jobParamInfo.jobInfo, paramFileList, notificationInfo)
    }


    @Transaction
    suspend fun deleteJobInfoBy(jobInfo: JobInfo){
        // Files go first, deleted by their primary keys, so no file rows are left pointing at
        // removed params.
        jobInfo.params.forEach {
            it.files.forEach { file ->
                deleteFileInfoBy(file)
            }
        }

        val jobId = jobInfo.info.jobId
        deleteJobParamBy(jobId)
        // The String overload runs the job_id delete query. It goes last, after the job's params
        // are removed.
        deleteJobInfoBy(jobId)
    }
}
