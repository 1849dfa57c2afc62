/*
 * Runs one upload job end to end against the server named by system properties, then prints what
 * the library stored and posted. files and params are parallel comma lists, and files that share a
 * param name are grouped into one DUParam. After queueing, it idles WorkManager until the final
 * request ends. It then prints each job row, each file's result and every posted notification.
 */
package com.gartatia.delayeduploader

import android.app.Notification
import android.app.NotificationManager
import com.gartatia.delayeduploader.data.DUFile
import com.gartatia.delayeduploader.data.DUJobData
import com.gartatia.delayeduploader.data.DUNetworkConfiguration
import com.gartatia.delayeduploader.data.DUNotificationData
import com.gartatia.delayeduploader.data.DUParam
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.UUID

/**
 * Plays an app that queues one upload job, under Robolectric (see the README for its command):
 * -Dserver=http://127.0.0.1:PORT -Dfiles=a,b,c -Dparams=photos,photos,docs
 * [-DfinalParams={"note":"x"}] [-Dclear=true] [-Dtoken=...]
 */
@RunWith(RobolectricTestRunner::class)
class UploadExample {

    @Test
    fun run() = runBlocking {
        val app = AndroidHost.start(online = true)
        val server = System.getProperty("server")
        val files = System.getProperty("files").split(",")
        val params = System.getProperty("params").split(",")
        val job = DUJobData(
            finalParam = JSONObject(System.getProperty("finalParams", "{}")),
            params = files.indices.groupBy { params[it] }
                .map { (param, indexes) -> DUParam(param, indexes.map { DUFile(param, File(files[it]).absolutePath) }.toMutableList()) },
            networkConfiguration = DUNetworkConfiguration(
                "$server/upload", "$server/submit",
                mapOf("Authorization" to "Bearer " + System.getProperty("token", "example-token"))
            ),
            clearAfterSubmission = System.getProperty("clear", "false").toBoolean(),
            duNotificationData = DUNotificationData(
                1, "Upload finished", "${files.size} files submitted", true, false, true,
                android.R.drawable.stat_sys_upload_done
            )
        )
        val uploader = DelayedUploader.getInstance()
        uploader.addNewJob(app, job)
        // single() assumes the fresh application holds no earlier job row.
        val jobId = uploader.getJobList()!!.single().jobId
        println("queued job $jobId")
        println("job ended: " + AndroidHost.awaitWork(UUID.fromString(jobId)).state)

        for (row in uploader.getJobList()!!) println("job ${row.jobId}: ${row.jobStatus}")
        // A null result, as after a job queued with clear=true has finished, takes the elvis
        // branch and prints the cleared message instead.
        uploader.getJobInfoBy(jobId)?.params?.forEach { param ->
            param.files.forEach { println("file ${it.filePath} [${param.paramInfo.finalParam}] uploaded=${it.uploaded} as ${it.uploadedName}") }
        } ?: println("job $jobId and its files were cleared")
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // The shadow lists every notification posted in this application, including the one the
        // job posts after submitting.
        for (posted in shadowOf(manager).allNotifications) {
            println("notification: ${posted.extras.getString(Notification.EXTRA_TITLE)} - ${posted.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
