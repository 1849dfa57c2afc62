/*
 * Turns upload data into WorkManager one-time requests: one DUFileUploadJob per file across all
 * params, plus one DUJob for the final submission. Each request carries its URL and JSON-encoded
 * headers as input data. Each request runs only while the network is connected and the battery is
 * not low. File requests write their work id back into the passed FileInfoTable objects. Headers
 * are encoded with toHeaderString and decoded with toHeadersMap.
 */
package com.gartatia.delayeduploader.utils

import androidx.annotation.RestrictTo
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import com.gartatia.delayeduploader.data.DUJobData
import com.gartatia.delayeduploader.data.DUNetworkConfiguration
import com.gartatia.delayeduploader.database.relation.ParamFileInfo
import com.gartatia.delayeduploader.database.table.FileInfoTable
import com.gartatia.delayeduploader.job.DUFileUploadJob
import com.gartatia.delayeduploader.job.DUJob
import org.json.JSONObject

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend fun constructFileUploadJobList(
    params: List<ParamFileInfo>,
    networkConfiguration: DUNetworkConfiguration
): List<OneTimeWorkRequest> {
    return constructFileUploadJobList_(params, networkConfiguration)
}

private suspend fun constructFileUploadJobList_(
    params: List<ParamFileInfo>,
    networkConfiguration: DUNetworkConfiguration
): List<OneTimeWorkRequest> {
    val fileUploadJobList = mutableListOf<OneTimeWorkRequest>()
    // Flattens in param order, so params whose files are [a, b] and [c] give requests for a, b and
    // c in that order.
    params.forEach {
        fileUploadJobList += constructFileUploadJobs(it.files, networkConfiguration)
    }

    return fileUploadJobList
}

private suspend fun constructFileUploadJobs(
    files: List<FileInfoTable>,
    networkConfiguration: DUNetworkConfiguration
): List<OneTimeWorkRequest> {

    return files.map { constructFileUploadJob(it, networkConfiguration) }
}

// Builds the upload request and stores its work id on the file entry
private suspend fun constructFileUploadJob(
    fileInfoTable: FileInfoTable,
    networkConfiguration: DUNetworkConfiguration
): OneTimeWorkRequest {

    val oneTimeWorkRequest = OneTimeWorkRequestBuilder<DUFileUploadJob>().apply {

        // Only the file path travels in the input data, not the file contents.
        val inputData = workDataOf(
            "URL" to networkConfiguration.fileUploadUrl,
            "HEADERS" to toHeaderString(networkConfiguration.headers),
            "FILE_PATH" to fileInfoTable.filePath
        )

        setInputData(inputData)
        setConstraints(Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.CONNECTED)
            setRequiresBatteryNotLow(true)
        }.build())
    }.build()

    // The id is fixed when build() runs, so the stored value matches the id WorkManager reports
    // for this request.
    fileInfoTable.jobId = oneTimeWorkRequest.id.toString()
    return oneTimeWorkRequest
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend fun constructJob(data: DUJobData): OneTimeWorkRequest {
    // Unlike file requests, this input has no file path, and the request id is not recorded
    // anywhere here.
    return OneTimeWorkRequestBuilder<DUJob>().apply {
        setInputData(
            workDataOf(
                "URL" to data.networkConfiguration.finalSubmissionUrl,
                "HEADERS" to toHeaderString(data.networkConfiguration.headers)
            )
        )
        setConstraints(Constraints.Builder().apply {
            setRequiredNetworkType(NetworkType.CONNECTED)
            setRequiresBatteryNotLow(true)
        }.build())
    }.build()
}

// Headers travel through the work input as one JSON object string and come back as the same map.
fun toHeaderString(headers: Map<String, String>): String = JSONObject(headers).toString()

/**
 * Reverses toHeaderString, so {"Auth":"x"} becomes mapOf("Auth" to "x"). Malformed JSON text makes
 * the JSONObject constructor throw JSONException.
 */
fun String.toHeadersMap(): Map<String, String> {
    val json = JSONObject(this)
    return json.keys().asSequence().associateWith { json.getString(it) }
}

// The stored final params as a JSON object; a job stored without any gets an empty one.
fun String?.toJSON(): JSONObject = if (this == null) JSONObject() else JSONObject(this)
