/*
 * Describes one upload job and converts it into the JobInfo relation for the database. toJobInfo
 * builds a PENDING job row that carries the final JSON as a string, one ParamFileInfo per DUParam
 * with a FileInfoTable for each file, and a notification row only when notification data exists.
 */
package com.gartatia.delayeduploader.data

import com.gartatia.delayeduploader.database.relation.JobInfo
import com.gartatia.delayeduploader.database.relation.ParamFileInfo
import com.gartatia.delayeduploader.database.table.FileInfoTable
import com.gartatia.delayeduploader.database.table.JobInfoTable
import com.gartatia.delayeduploader.database.table.NotiInfoTable
import com.gartatia.delayeduploader.database.table.ParamInfoTable
import org.json.JSONObject

data class DUJobData(
    var finalParam: JSONObject? = null,
    var params: List<DUParam>,
    var networkConfiguration: DUNetworkConfiguration,
    var clearAfterSubmission: Boolean,
    var duNotificationData: DUNotificationData? = null
) {

    /**
     * The job id is left blank here, so addNewJob in DelayedUploader sets it and the notification
     * parent id from the WorkManager request id before saving.
     */
    fun toJobInfo(): JobInfo {
        val jobInfoTable =
            JobInfoTable("", "PENDING", finalParam?.toString(), clearAfterSubmission)
        val paramFileInfoList = constructParamFileInfo(this.params)
        val notiInfoTable = constructNotificationInfo(this.duNotificationData)
        return JobInfo(jobInfoTable, paramFileInfoList, notiInfoTable)
    }

    /**
     * Returns null when no notification data was given, so the JobInfo then carries no
     * notification row.
     */
    private fun constructNotificationInfo(duNotificationData: DUNotificationData?): NotiInfoTable? {
        return duNotificationData?.let {
            NotiInfoTable(
                "",
                it.notificationId,
                it.title,
                it.body,
                it.autoCancel,
                it.vibrate,
                it.sound,
                it.notificationIcon
            )
        }
    }

    /**
     * Keeps the input order, with one entry per DUParam, so an empty params list yields an empty
     * result.
     */
    private fun constructParamFileInfo(params: List<DUParam>): List<ParamFileInfo> {
        val paramFileList = arrayListOf<ParamFileInfo>()
        for (param in params) {
            val paramInfoTable = ParamInfoTable(param.parameter, "")
            val fileInfoList = constructFileInfo(param)
            paramFileList.add(ParamFileInfo(paramInfoTable, fileInfoList))
        }

        return paramFileList.toList()
    }

    private fun constructFileInfo(data: DUParam): List<FileInfoTable> {
        val fileInfoList = arrayListOf<FileInfoTable>()
        for (file in data.files) {
            // Each row copies the file's own parameter name alongside its path, so files under one
            // DUParam may use different names.
            val fileInfoTable = FileInfoTable("", file.filePath, file.parameter, false, null, 0)
            fileInfoList.add(fileInfoTable)
        }

        return fileInfoList.toList()
    }
}
