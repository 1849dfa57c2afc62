package com.gartatia.delayeduploader.database.relation

import androidx.room.Embedded
import androidx.room.Relation
import com.gartatia.delayeduploader.database.table.FileInfoTable
import com.gartatia.delayeduploader.database.table.ParamInfoTable

/**
 * A param row with the file rows whose parent_param_id is its id.
 */
data class ParamFileInfo(
    @Embedded
    var paramInfo: ParamInfoTable,

    @Relation(
        parentColumn = "id",
        entityColumn = "parent_param_id"
    )
    var files: List<FileInfoTable>
)
