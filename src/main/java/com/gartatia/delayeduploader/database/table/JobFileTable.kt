/*
 * Room entity holding one row per file attached to an upload job, tied to its job through job_id.
 * The upload worker finds a row by file_path, uses uploadParam as the multipart field name, and
 * writes the server's returned name back into uploadedName.
 */
package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = JobFileTable.TABLE_NAME)
class JobFileTable(
    @PrimaryKey(autoGenerate = true)
    var id: Int,

    @ColumnInfo(name = "job_id")
    var jobId: String,

    @ColumnInfo(name = "file_path")
    var filePath: String,

    @ColumnInfo(name = "mime_type")
    var mimeType: String,

    @ColumnInfo(name = "is_uploaded")
    var isUploaded: Boolean,

    @ColumnInfo(name = "uploaded_name")
    var uploadedName: String,

    @ColumnInfo(name = "uploadParam")
    var uploadParam: String,

    @ColumnInfo(name = "finalParam")
    var finalParam: String,
) {
    companion object {
        const val TABLE_NAME = "job_file_delayed_uploader"
    }

    @Ignore
    constructor(
        jobId: String,
        filePath: String,
        mimeType: String,
        isUploaded: Boolean,
        uploadedName: String,
        uploadParam: String,
        finalParam: String,
    ) : this(0, jobId, filePath, mimeType, isUploaded, uploadedName, uploadParam, finalParam)

}
