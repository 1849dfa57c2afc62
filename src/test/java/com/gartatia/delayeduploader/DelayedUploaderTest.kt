/*
 * Checks what DelayedUploader stores and queues for a job while the host reports no network, so no
 * request can finish. twoParamJob builds the shared input by writing three real files into the
 * temporary folder. Each test calls AndroidHost.start before touching the uploader, which gives
 * the test a fresh application and WorkManager.
 */
package com.gartatia.delayeduploader

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.gartatia.delayeduploader.data.DUFile
import com.gartatia.delayeduploader.data.DUJobData
import com.gartatia.delayeduploader.data.DUNetworkConfiguration
import com.gartatia.delayeduploader.data.DUNotificationData
import com.gartatia.delayeduploader.data.DUParam
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID

/** Two params, photos with two files and docs with one, as an app queues them. */
fun twoParamJob(
    dir: File,
    server: String,
    clear: Boolean = false,
    notification: DUNotificationData? = null
): DUJobData {
    // Writes distinct content for each name so the file exists on disk, then returns its path for
    // the DUFile.
    fun file(name: String) = File(dir, name).apply { writeText("content of $name") }.path
    return DUJobData(
        finalParam = JSONObject().put("note", "holiday"),
        params = listOf(
            DUParam("photos", mutableListOf(DUFile("photos", file("a.jpg")), DUFile("photos", file("b.jpg")))),
            DUParam("docs", mutableListOf(DUFile("docs", file("c.pdf"))))
        ),
        networkConfiguration = DUNetworkConfiguration(
            "$server/upload",
            "$server/submit",
            mapOf("Authorization" to "Bearer secret", "Content-Type" to "application/json")
        ),
        clearAfterSubmission = clear,
        duNotificationData = notification
    )
}

@RunWith(RobolectricTestRunner::class)
class DelayedUploaderTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val uploader = DelayedUploader.getInstance()

    @Test
    fun startInitialisesTheDatabaseForTheJobQueries() = runBlocking {
        AndroidHost.start(online = false)

        // An empty list here, rather than an IllegalStateException from the database's
        // getInstance, shows that the started application has initialised the database.
        assertEquals(emptyList<Any>(), uploader.getJobList())
    }

    @Test
    fun addNewJobStoresPendingJobAndQueuesEachFileBeforeTheFinalRequest() = runBlocking {
        val app = AndroidHost.start(online = false)

        uploader.addNewJob(app, twoParamJob(folder.root, "http://127.0.0.1:1"))

        // single() fails if addNewJob stored no job row or more than one.
        val job = uploader.getJobList()!!.single()
        assertEquals("PENDING", job.jobStatus)
        val info = uploader.getJobInfoBy(job.jobId)!!
        assertEquals(listOf("photos", "docs"), info.params.map { it.paramInfo.finalParam })
        // The sizes follow twoParamJob: photos has a.jpg and b.jpg, and docs has c.pdf, in the
        // order the params were given.
        assertEquals(listOf(2, 1), info.params.map { it.files.size })
        val workManager = WorkManager.getInstance(app)
        for (file in info.params.flatMap { it.files }) {
            assertEquals(false, file.uploaded)
            // Each file row's jobId parses as the UUID of its own work request.
            val request = workManager.getWorkInfoById(UUID.fromString(file.jobId)).get()
            assertEquals(WorkInfo.State.ENQUEUED, request.state)
        }
        val final = workManager.getWorkInfoById(UUID.fromString(job.jobId)).get()
        // BLOCKED shows that the final request waits on the file requests. The job row's jobId is
        // that final request's id.
        assertEquals(WorkInfo.State.BLOCKED, final.state)
    }

    @Test
    fun queriesFindTheJobByStatusAndIdAndNullForAnUnknownId() = runBlocking {
        val app = AndroidHost.start(online = false)
        uploader.addNewJob(app, twoParamJob(folder.root, "http://127.0.0.1:1"))

        val jobId = uploader.getJobListBy("PENDING")!!.single().jobId
        assertTrue(uploader.getJobListBy("SUCCESS")!!.isEmpty())
        val info = uploader.getJobInfoBy(jobId)!!
        // jobParams holds finalParam as JSON text, so parsing it back recovers the note field.
        assertEquals("holiday", JSONObject(info.info.jobParams!!).getString("note"))
        assertNull(info.notificationInfo)
        // A random UUID matches no row, so the lookup gives null rather than throwing.
        assertNull(uploader.getJobInfoBy(UUID.randomUUID().toString()))
    }
}
