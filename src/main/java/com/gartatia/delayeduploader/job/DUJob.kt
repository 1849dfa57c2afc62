/*
 * A background worker, running on the IO dispatcher, loads a stored job record by its own work id
 * and merges each parameter's uploaded file names into the job's JSON params. It then submits that
 * JSON with the URL and headers from its input data. On success it marks the record SUCCESS,
 * optionally deletes local files and the record, and shows a notification. On failure it marks the
 * record RETRY and asks WorkManager to run it again.
 */
package com.gartatia.delayeduploader.job

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.database.relation.JobInfo
import com.gartatia.delayeduploader.database.table.NotiInfoTable
import com.gartatia.delayeduploader.network.ApiClient
import com.gartatia.delayeduploader.utils.NotificationUtils
import com.gartatia.delayeduploader.utils.toHeadersMap
import com.gartatia.delayeduploader.utils.toJSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class DUJob(
    private val context: Context,
    private val workerParameters: WorkerParameters
) : CoroutineWorker(context.applicationContext, workerParameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        val url = getFromParameter("URL")
        val headers = getFromParameter("HEADERS").toHeadersMap()
        val dao = DelayedUploaderDatabase.getInstance().duDao()
        // The record is keyed by this work request's id as a string. A missing record ends the
        // work with failure, so it is never retried.
        val jobInfo: JobInfo = dao.getJobInfoBy(id.toString()) ?: return@withContext Result.failure()

        /**
         * data to build
         * 1. final params JSON -> put(param, JSONArray built from uploaded file names)
         * 2. final body for the request
         */

        val tmpParam = jobInfo.info.jobParams.toJSON()
        for (it in jobInfo.params) {
            val param = it.paramInfo.finalParam
            // Files without an uploaded name are dropped, so files named "a.jpg" and null give
            // ["a.jpg"], and a parameter with nothing uploaded gets an empty array.
            val filesUnderParam = it.files.mapNotNull { file -> file.uploadedName }
            // put replaces any existing key of the same name from the stored job params.
            tmpParam.put(param, constructFilesArray(filesUnderParam))
        }

        val requestBody = tmpParam.toString().toRequestBody(
            "application/json; charset=utf-8".toMediaTypeOrNull()
        )

        val successful = submitRequest(url, requestBody, headers)
        if (successful) {
            // when success
            updateJobInfo("SUCCESS", jobInfo)
        } else {
            // The RETRY status is saved before returning, and each attempt reloads the record by
            // id and rebuilds the body from it.
            updateJobInfo("RETRY", jobInfo)
            return@withContext Result.retry()
        }
        // jobInfo already holds the notification info in memory, so deleting the record here does
        // not stop the notification below.
        clearJob(jobInfo.info.clearAfterSubmit, jobInfo)
        notifyClient(context, jobInfo.notificationInfo)

        Result.success()
    }

    private fun notifyClient(context: Context, notificationInfo: NotiInfoTable?) {

        if (notificationInfo == null) return
        // let's notify client

        NotificationUtils.newNotification(
            context,
            notificationInfo
        )
    }

    private suspend fun updateJobInfo(status: String, jobInfo: JobInfo) {
        // The loaded entity is changed in place and then written back whole.
        jobInfo.info.jobStatus = status
        DelayedUploaderDatabase.getInstance().duDao()
            .updateJobInfoBy(jobInfo.info)
    }

    private suspend fun clearJob(clear: Boolean, jobInfo: JobInfo) {
        if (!clear) return

        for (param in jobInfo.params) {
            for (file in param.files) {
                deleteFile(file.filePath)
            }
        }
        val dao = DelayedUploaderDatabase.getInstance().duDao()
        dao.deleteJobInfoBy(jobInfo)
    }

    private suspend fun deleteFile(filePath: String) {
        val file = File(filePath)
        // Missing files are skipped, and the result of delete is ignored, so clearing goes on past
        // a file that could not be removed.
        if (file.exists()) {
            file.delete()
        }
    }

    private fun constructParamObject(param: String, files: List<String>): JSONObject {

        val obj = JSONObject()
        val array = JSONArray()

        files.forEach {
            array.put(it)
        }
        obj.put(param, array)
        return obj
    }

    private fun constructFilesArray(files: List<String>): JSONArray {
        val array = JSONArray()
        files.forEach {
            array.put(it)
        }
        return array
    }

    private fun getFromParameter(key: String): String {
        // An absent key gives the text "null" through toString rather than a null value.
        return workerParameters.inputData.keyValueMap[key].toString()
    }

    private suspend fun submitRequest(
        url: String,
        body: RequestBody,
        headers: Map<String, String>
    ): Boolean {
        return try {
            val apiService = ApiClient.getInstance().apiService
            val response = apiService.finalSubmitJob(url, body, headers)
            // A response that is not successful and any exception thrown while calling both return
            // false, which makes doWork mark the job RETRY.
            response.isSuccessful
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
