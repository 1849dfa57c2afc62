/*
 * WorkManager coroutine worker that uploads a single file. It reads the job id, URL, token and
 * file path from its input data, then looks up the file's row by path. It posts the file as
 * multipart and saves the server-returned name into that row. A missing row or file, or a
 * non-successful HTTP response, ends in failure. A thrown request error or a failed save ends in
 * retry.
 */
package com.gartatia.delayeduploader.job

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.network.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class FileUploadJob(
    context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context.applicationContext, workerParameters) {
    override suspend fun doWork(): Result {
        // Calling toString on a missing key gives the text "null" rather than throwing, so an
        // absent FILE_PATH only shows up as a failed lookup below.
        val jobID = workerParameters.inputData.keyValueMap.get("JOB_ID").toString()
        val url = workerParameters.inputData.keyValueMap.get("URL").toString()
        val authToken = workerParameters.inputData.keyValueMap.get("TOKEN").toString()
        val filePath = workerParameters.inputData.keyValueMap.get("FILE_PATH").toString()

        return withContext(Dispatchers.IO) {
            val uploadJobData = DelayedUploaderDatabase.getInstance().delayedUploaderDao()
                .getJobFileDataByFilePath(filePath) ?: return@withContext Result.failure()

            val file = File(filePath)
            if (!file.exists()) return@withContext Result.failure()

            // The part is always sent as octet-stream whatever mimeType the row holds, while the
            // row's uploadParam names the form field.
            val mediaType = "application/octet-stream".toMediaType()
            val requestBody = file.asRequestBody(mediaType)
            val requestFile = MultipartBody.Part.createFormData(
                uploadJobData.uploadParam, file.name, requestBody
            )

            // Network errors are retried later; a rejected upload fails the job
            val uploadRes = try {
                ApiClient.getInstance().apiService.upload(url, requestFile, mapOf("Authorization" to authToken))
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext Result.retry()
            }
            try {
                if (uploadRes.isSuccessful) {
                    // A null body throws here and lands in the catch below, giving retry instead
                    // of failure.
                    uploadJobData.uploadedName = uploadRes.body()!!.name
                    DelayedUploaderDatabase.getInstance().delayedUploaderDao()
                        .addUploadedFileName(uploadJobData)
                    return@withContext Result.success()
                }
                return@withContext Result.failure()
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext Result.retry()
            }

        }
    }
}
