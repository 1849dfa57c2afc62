/*
 * Lists the three HTTP methods that a NetworkConfiguration can select.
 */
package com.gartatia.delayeduploader.data

enum class RequestMethod {
    POST, GET, PUT
}
