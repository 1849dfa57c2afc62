/*
 * Holds the upload and final-submit endpoints and the headers; requestMethod is POST unless
 * another value is given.
 */
package com.gartatia.delayeduploader.data

data class NetworkConfiguration(
    var uploadUrl: String,
    var finalSubmitUrl: String,
    var fallbackUrl: String = "",
    var requestMethod: RequestMethod = RequestMethod.POST,
    var headers: Map<String, String>
)
