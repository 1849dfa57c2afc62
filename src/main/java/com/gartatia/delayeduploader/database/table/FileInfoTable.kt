package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * One row per file of a job's param; jobId holds the file's upload request id, and uploadedName
 * stays null until the server has stored the file.
 */
@Entity(tableName = FileInfoTable.TABLE_NAME)
class FileInfoTable(
    @PrimaryKey(autoGenerate = true)
    var id: Int,

    @ColumnInfo(name = "job_id")
    var jobId: String,

    @ColumnInfo(name = "file_path")
    var filePath: String,

    @ColumnInfo(name = "upload_param")
    var uploadParam: String,

    @ColumnInfo(name = "uploaded")
    var uploaded: Boolean,

    @ColumnInfo(name = "uploaded_name")
    var uploadedName: String?,

    @ColumnInfo(name = "parent_param_id")
    var parentParamId: Int
) {
    companion object {
        /**
         * The name is part of the schema Room checks against version 1 on open, so renaming it
         * changes that schema.
         */
        const val TABLE_NAME = "file_info_"
    }

    /**
     * For new rows: id 0 lets Room generate the key on insert.
     */
    @Ignore
    constructor(
        jobId: String,
        filePath: String,
        uploadParam: String,
        uploaded: Boolean,
        uploadedName: String?,
        parentParamId: Int
    ) : this(0, jobId, filePath, uploadParam, uploaded, uploadedName, parentParamId)
}
