/*
 * Pairs a parameter name with a mutable list of DUFile entries.
 */
package com.gartatia.delayeduploader.data

data class DUParam(
    var parameter: String,
    var files: MutableList<DUFile>
)
