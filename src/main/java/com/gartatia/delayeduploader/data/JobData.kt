/*
 * Mutable data class that groups a job's files, its finalParams string and its network settings.
 */
package com.gartatia.delayeduploader.data

import java.util.ArrayList

data class JobData(
    var finalParams: String,
    var files: ArrayList<JobFileData>,
    var networkConfiguration: NetworkConfiguration
)
