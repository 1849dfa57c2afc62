/*
 * Sends a job's final JSON submission once its files are uploaded, as a WorkManager coroutine
 * worker. It loads the stored job by this worker's id, adds the uploaded file names under
 * "images", and posts the result with the given token. On success it deletes the local files and
 * database records. A non-success response fails the work, and a thrown exception asks for a
 * retry.
 */
package com.gartatia.delayeduploader.job

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.database.relation.JobDataFull
import com.gartatia.delayeduploader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class FinalUploadJob(
    context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context.applicationContext, workerParameters) {


    override suspend fun doWork(): Result {

        // A missing key becomes the text "null" here rather than failing.
        val url = workerParameters.inputData.keyValueMap["URL"].toString()
        val authToken = workerParameters.inputData.keyValueMap["TOKEN"].toString()

        return withContext(Dispatchers.IO) {

            // The job record must have been stored under this work request's id.
            val jobData = DelayedUploaderDatabase.getInstance().delayedUploaderDao().getJobDataFull(this@FinalUploadJob.id.toString())
            val tmpParams = JSONObject(jobData.finalJob.finalParams)

            // Names keep the order of jobFiles, and put replaces any "images" value already in
            // finalParams.
            val filesArr = JSONArray().also { jsonArray -> jobData.jobFiles.forEach { jsonArray.put(it.uploadedName) } }
            tmpParams.put("images",filesArr)

            val requestBody = tmpParams.toString().toRequestBody(
                "application/json; charset=utf-8".toMediaTypeOrNull()
            )

            try {
                val response = ApiClient.getInstance().apiService
                    .finalSubmitJob(url, requestBody, mapOf("Authorization" to authToken))

                // A rejected response stops the work for good but keeps the local data.
                if (!response.isSuccessful) Result.failure()
                else {
                    clearJob(jobData)
                    Result.success()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Result.retry()
            }
        }
    }

    // Deletes the job's local files and removes its records from the database
    private suspend fun clearJob(jobData: JobDataFull) {
        withContext(Dispatchers.IO) {
            // Files already gone are skipped, so a repeated cleanup does no harm.
            jobData.jobFiles.forEach { File(it.filePath).takeIf { it.exists() }?.delete() }
            DelayedUploaderDatabase.getInstance().delayedUploaderDao().deleteJobDataFully(jobData.finalJob.jobId)
        }
    }
}
