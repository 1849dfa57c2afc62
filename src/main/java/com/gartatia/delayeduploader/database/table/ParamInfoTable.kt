/*
 * Room entity storing one finalParam string for a job, linked by parentJobId. Room uses the
 * three-argument constructor, and the @Ignore one leaves id at 0 so an insert generates the key.
 */
package com.gartatia.delayeduploader.database.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = ParamInfoTable.TABLE_NAME)
class ParamInfoTable {

    companion object {
        const val TABLE_NAME = "param_info_"
    }


    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    @ColumnInfo(name = "finalParam")
    var finalParam: String

    @ColumnInfo(name = "parent_job_id")
    var parentJobId: String


    @Ignore
    constructor(finalParam: String, parentJobId: String) {
        this.finalParam = finalParam
        this.parentJobId = parentJobId
    }

    constructor(id: Int, finalParam: String, parentJobId: String) {
        this.id = id
        this.finalParam = finalParam
        this.parentJobId = parentJobId
    }
}
