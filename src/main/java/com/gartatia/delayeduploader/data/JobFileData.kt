/*
 * Describes one file to upload by path and MIME type, with uploadParam and finalParam strings.
 */
package com.gartatia.delayeduploader.data

data class JobFileData(
    var uploadParam: String,
    var finalParam: String,
    var filePath: String,
    var mimeType: String
)
