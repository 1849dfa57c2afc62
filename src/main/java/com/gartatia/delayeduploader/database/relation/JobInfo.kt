package com.gartatia.delayeduploader.database.relation

import com.gartatia.delayeduploader.database.table.JobInfoTable
import com.gartatia.delayeduploader.database.table.NotiInfoTable

/**
 * A whole job: its row, each param with its files, and its notification when one was given.
 */
data class JobInfo(
    var info: JobInfoTable,
    var params: List<ParamFileInfo>,
    var notificationInfo: NotiInfoTable?
)
