/*
 * Pairs a file path with its form parameter name, defaulting to "file".
 */
package com.gartatia.delayeduploader.data

data class DUFile(
    var parameter: String = "file",
    var filePath: String
)
