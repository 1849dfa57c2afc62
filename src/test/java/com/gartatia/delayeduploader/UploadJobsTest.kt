/*
 * Runs queued jobs to completion against a MockWebServer and checks the HTTP traffic, the stored
 * rows, file cleanup and the posted notification. The dispatcher answers /upload with a JSON url
 * "stored-N", with N counting up from 1, and answers every other path with submitCode. uploadCode
 * and submitCode are plain fields that a test changes between jobs, and the dispatcher reads them
 * when each request arrives. queue finds the new job's id by comparing the job list before and
 * after, so it still works when earlier jobs remain.
 */
package com.gartatia.delayeduploader

import android.app.Notification
import android.app.NotificationManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.gartatia.delayeduploader.data.DUJobData
import com.gartatia.delayeduploader.data.DUNotificationData
import com.gartatia.delayeduploader.database.db.DelayedUploaderDatabase
import com.gartatia.delayeduploader.database.relation.JobDataFull
import com.gartatia.delayeduploader.database.table.JobFileTable
import com.gartatia.delayeduploader.database.table.JobTable
import com.gartatia.delayeduploader.job.FileUploadJob
import com.gartatia.delayeduploader.job.FinalUploadJob
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val server = MockWebServer()
    private var uploadCode = 200
    private var submitCode = 200
    /**
     * Field initialisers run in declaration order. The host therefore starts while JUnit
     * constructs each test instance, so every test method gets its own application, WorkManager
     * and server.
     */
    private val app = AndroidHost.start(online = true)
    private val uploader = DelayedUploader.getInstance()

    init {
        // The counter lives in each test instance, so stored names start again at stored-1 in
        // every test.
        val stored = AtomicInteger()
        server.dispatcher = object : Dispatcher() {
            // /submit and any other path get submitCode. When uploadCode isn't 200, /upload gets
            // that code with no name, and the counter doesn't advance.
            override fun dispatch(request: RecordedRequest) = when {
                request.path != "/upload" -> MockResponse().setResponseCode(submitCode)
                uploadCode != 200 -> MockResponse().setResponseCode(uploadCode)
                else -> MockResponse().setBody("""{"url": "stored-${stored.incrementAndGet()}"}""")
            }
        }
        // The server must be started before url() is called, since url() reads the port the server
        // bound.
        server.start()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun url() = server.url("/").toString().trimEnd('/')

    /**
     * requestCount counts the requests already received, so each takeRequest returns at once, and
     * the list keeps arrival order.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    private fun queue(job: DUJobData): UUID = runBlocking {
        // The new job is the only id missing from this snapshot. single() fails if addNewJob added
        // no job or more than one.
        val before = uploader.getJobList()!!.map { it.jobId }
        uploader.addNewJob(app, job)
        UUID.fromString((uploader.getJobList()!!.map { it.jobId } - before.toSet()).single())
    }

    @Test
    fun uploadsEachFileThenSubmitsTheirStoredNamesUnderTheirParams() = runBlocking {
        val jobId = queue(twoParamJob(folder.root, url()))

        assertEquals(WorkInfo.State.SUCCEEDED, AndroidHost.awaitWork(jobId).state)

        val requests = requests()
        val uploads = requests.filter { it.path == "/upload" }
        // There is one upload per file: two photos and one doc.
        assertEquals(3, uploads.size)
        for (upload in uploads) {
            assertEquals("Bearer secret", upload.getHeader("Authorization"))
            assertTrue(upload.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        }
        // The regex takes the field name and the file name from each part's Content-Disposition.
        // They are compared as a set, so the check doesn't depend on the order the uploads ran in.
        val fields = uploads.map { Regex("name=\"(\\w+)\"; filename=\"([\\w.]+)\"").find(it.body.readUtf8())!!.destructured.toList() }
        assertEquals(setOf(listOf("photos", "a.jpg"), listOf("photos", "b.jpg"), listOf("docs", "c.pdf")), fields.toSet())

        val submit = requests.single { it.path == "/submit" }
        assertEquals("Bearer secret", submit.getHeader("Authorization"))
        val body = JSONObject(submit.body.readUtf8())
        val info = uploader.getJobInfoBy(jobId.toString())!!
        assertEquals("SUCCESS", info.info.jobStatus)
        assertEquals("holiday", body.getString("note"))
        // The submit body holds finalParam's fields and, under each param name, an array of that
        // param's stored names in file-row order.
        for (param in info.params) {
            // Without clearAfterSubmission, the local files stay on disk after a successful
            // submit.
            assertTrue(param.files.all { it.uploaded && File(it.filePath).exists() })
            val sent = body.getJSONArray(param.paramInfo.finalParam)
            assertEquals(param.files.map { it.uploadedName }, List(sent.length()) { sent.getString(it) })
        }
        // The three uploads take stored-1 to stored-3 from the dispatcher's counter.
        assertEquals(setOf("stored-1", "stored-2", "stored-3"), info.params.flatMap { p -> p.files.map { it.uploadedName } }.toSet())
    }

    @Test
    fun clearAfterSubmissionDeletesFilesAndRowsThenPostsTheNotification() = runBlocking {
        val icon = android.R.drawable.stat_sys_upload_done
        val notification = DUNotificationData(7, "Uploaded", "Your files are in", true, false, true, icon)
        val jobId = queue(twoParamJob(folder.root, url(), clear = true, notification = notification))
        // The paths are read before the job runs, because with clear=true the rows are gone
        // afterwards.
        val paths = uploader.getJobInfoBy(jobId.toString())!!.params.flatMap { p -> p.files.map { it.filePath } }
        // The notification row is stored at queue time, with vibrate false as given here.
        assertEquals(false, uploader.getJobInfoBy(jobId.toString())!!.notificationInfo!!.vibrate)

        assertEquals(WorkInfo.State.SUCCEEDED, AndroidHost.awaitWork(jobId).state)

        assertTrue(paths.none { File(it).exists() })
        assertNull(uploader.getJobInfoBy(jobId.toString()))
        assertTrue(uploader.getJobList()!!.isEmpty())
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // 7, the first argument of DUNotificationData, is the id the notification was posted
        // under.
        val posted = shadowOf(manager).getNotification(7)
        assertEquals("Uploaded", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your files are in", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(icon, posted.smallIcon.resId)
        assertTrue(posted.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // NotificationUtils turns vibration off on the channel when vibrate is false. It removes
        // the sound only when sound is false, so a non-null channel sound shows sound was on.
        val channel = manager.getNotificationChannel(posted.channelId)
        assertFalse(channel.shouldVibrate())
        assertNotNull(channel.sound)
    }

    @Test
    fun failedUploadsAndSubmissionsRetryAndAMissingFileFailsTheJob() = runBlocking {
        // A missing file fails its request, and the final request never runs.
        val missing = twoParamJob(folder.root, url()).apply { params = params.take(1); params[0].files.removeAt(1) }
        File(missing.params[0].files[0].filePath).delete()
        val missingId = queue(missing)
        assertEquals(WorkInfo.State.FAILED, AndroidHost.awaitWork(missingId).state)
        // Zero requests means neither an upload nor the submit reached the server.
        assertEquals(0, server.requestCount)

        // A server error on upload retries the upload, and the final request waits.
        uploadCode = 500
        val uploadFailedId = queue(twoParamJob(folder.root, url()))
        // params[1].files[0] is the docs param's only file, c.pdf.
        val fileRequest = UUID.fromString(uploader.getJobInfoBy(uploadFailedId.toString())!!.params[1].files[0].jobId)
        AndroidHost.awaitWork(fileRequest) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
        // The final request stays BLOCKED while one of its prerequisites is still retrying.
        assertEquals(WorkInfo.State.BLOCKED, WorkManager.getInstance(app).getWorkInfoById(uploadFailedId).get().state)

        // A failed submission stores RETRY and retries.
        uploadCode = 200
        // Uploads now succeed, so the job reaches the submit step, which is answered with 500.
        submitCode = 500
        val submitFailedId = queue(twoParamJob(folder.root, url()))
        AndroidHost.awaitWork(submitFailedId) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }
        // The job row records RETRY while the final request waits for its next attempt.
        assertEquals("RETRY", uploader.getJobInfoBy(submitFailedId.toString())!!.info.jobStatus)
    }

    @Test
    fun olderWorkersUploadWithTheTokenAndSubmitTheNamesUnderImages() = runBlocking {
        // This flow builds both requests by hand with the keys URL, TOKEN, FILE_PATH and JOB_ID,
        // and it stores its rows through delayedUploaderDao with JobTable and JobFileTable instead
        // of addNewJob.
        val file = folder.newFile("old.png").apply { writeText("png") }
        val upload = OneTimeWorkRequestBuilder<FileUploadJob>().setInputData(
            workDataOf("URL" to "${url()}/upload", "TOKEN" to "token-1", "FILE_PATH" to file.path)
        ).build()
        val final = OneTimeWorkRequestBuilder<FinalUploadJob>().setInputData(
            workDataOf("JOB_ID" to "", "URL" to "${url()}/submit", "TOKEN" to "token-1")
        ).build()
        // The job row is keyed by the final request's id, the same way addNewJob keys its rows.
        val jobId = final.id.toString()
        val dao = DelayedUploaderDatabase.getInstance().delayedUploaderDao()
        // The assertions below show the file row's last two values as the multipart field name
        // image and the submit key images.
        dao.insertNewJob(JobDataFull(
            JobTable(jobId, "PENDING", """{"album": "old"}"""),
            listOf(JobFileTable(jobId, file.path, "image/png", false, "", "image", "images"))
        ))
        // Chaining with then keeps the final request blocked until the upload succeeds, so the
        // upload is the first request the server records.
        WorkManager.getInstance(app).beginWith(upload).then(final).enqueue()

        assertEquals(WorkInfo.State.SUCCEEDED, AndroidHost.awaitWork(final.id).state)

        // Destructuring takes the first two recorded requests, which are the upload and then the
        // submit.
        val (uploadRequest, submit) = requests()
        // The token is sent as the raw Authorization value, with no Bearer prefix.
        assertEquals("token-1", uploadRequest.getHeader("Authorization"))
        assertTrue(uploadRequest.body.readUtf8().contains("name=\"image\"; filename=\"old.png\""))
        assertEquals("token-1", submit.getHeader("Authorization"))
        val body = JSONObject(submit.body.readUtf8())
        assertEquals("old", body.getString("album"))
        assertEquals("stored-1", body.getJSONArray("images").getString(0))
        // Without any clear flag, this flow deletes the local file and empties both tables after
        // submitting.
        assertFalse(file.exists())
        assertTrue(dao.getAllJobData().isEmpty() && dao.getAllJobFilesData().isEmpty())
    }
}
