/*
 * Gson model whose name property is read and written under the JSON key url.
 */
package com.gartatia.delayeduploader.data

import com.google.gson.annotations.SerializedName

data class UploadData(
    @field:SerializedName("url")
    var name: String,
)
