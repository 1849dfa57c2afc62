/*
 * Holds the file upload and final submission endpoints plus the request headers for a job.
 */
package com.gartatia.delayeduploader.data

data class DUNetworkConfiguration(
    var fileUploadUrl: String,
    var finalSubmissionUrl: String,
    var headers: Map<String, String>
)
