/*
 * WorkManager coroutine worker that uploads one stored file as multipart form data and records the
 * result. It reads URL, HEADERS and FILE_PATH from its input data and looks up the file's row
 * through the DAO. It then posts the file on the IO dispatcher. When the server returns a name, it
 * marks the row uploaded and saves it.
 */
package com.gartatia.delayeduploader.job

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.network.ApiClient
import com.gartatia.delayeduploader.utils.toHeadersMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

class DUFileUploadJob(context: Context, private val workerParameters: WorkerParameters) :
    CoroutineWorker(context.applicationContext, workerParameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        // get data from workParams

        val url = getFromParameter("URL")
        val headers = getFromParameter("HEADERS").toHeadersMap()
        val filePath = getFromParameter("FILE_PATH")


        // get file info table
        val duDao = DelayedUploaderDatabase.getInstance().duDao()
        // No stored row for the path, or a file that no longer exists, ends the work with failure
        // instead of a retry.
        val fileInfoTable = duDao.getFileInfoBy(filePath) ?: return@withContext Result.failure()

        // check file exist or not
        val file = File(fileInfoTable.filePath)

        if (!file.exists()) return@withContext Result.failure()

        val requestBody = file.asRequestBody("application/octet-stream".toMediaType())

        // The form field name comes from the row's uploadParam, and the part's file name is the
        // local file's name.
        val body = MultipartBody.Part.createFormData(
            fileInfoTable.uploadParam,
            file.name,
            requestBody
        )

        val uploadName = uploadFile(url, body, headers)

        if (uploadName.isNullOrEmpty()) {
            return@withContext Result.retry()
        }

        fileInfoTable.uploadedName = uploadName
        fileInfoTable.uploaded = true

        duDao.updateFileInfo(fileInfoTable)

        Result.success()


    }

    private fun getFromParameter(key: String): String {
        // A missing key gives the text "null" through toString instead of an error.
        return workerParameters.inputData.keyValueMap[key].toString()
    }

    private suspend fun uploadFile(
        uploadUrl: String,
        body: MultipartBody.Part,
        headers: Map<String, String>
    ): String? {
        return try {

            // Any Content-Type header is dropped before the call, whatever its letter case.
            val tmpHeader = mutableMapOf<String, String>()

            for (key in headers.keys) {
                if (!key.equals("content-type", true)) {
                    tmpHeader[key] = headers[key].toString()
                }
            }

            val uploadRes = ApiClient.getInstance().apiService
                .upload(uploadUrl, body, tmpHeader)

            // A non-success response or any thrown exception yields null, and doWork turns that
            // into a retry.
            if (uploadRes.isSuccessful) return uploadRes.body()!!.name
            else null

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
