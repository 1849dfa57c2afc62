/*
 * Declares the two suspend POST calls used for uploading: one sends a single multipart file part,
 * and one sends a final request body. Each call takes a full @Url, which overrides the Retrofit
 * base URL, and caller-supplied headers.
 */
package com.gartatia.delayeduploader.network

import com.gartatia.delayeduploader.data.UploadData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

public interface ApiService {

    @Multipart
    @POST
    suspend fun upload(
        @Url url: String,
        @Part body: MultipartBody.Part?,
        @HeaderMap headers: Map<String, String>
    ): Response<UploadData>

    /**
     * Returns the raw ResponseBody rather than a Gson-parsed object.
     */
    @JvmSuppressWildcards
    @POST
    suspend fun finalSubmitJob(
        @Url url: String,
        @Body params: RequestBody,
        @HeaderMap headers: Map<String, String>
    ): Response<ResponseBody>
}
