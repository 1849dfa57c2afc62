package com.gartatia.delayeduploader

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

/**
 * The host's part, for the tests and the example only: what Android and an app's build do around
 * the library (WorkManager's startup provider, a device that reports network and battery).
 */
object AndroidHost {

    /** The application that robolectric.properties names, with its own WorkManager. */
    fun start(online: Boolean): Application {
        val app = RuntimeEnvironment.getApplication()
        if (online) {
            // Level 90 of scale 100 reports a 90 % battery, which is not low. Offline hosts get
            // neither this nor a network.
            app.sendStickyBroadcast(
                Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 90)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
            )
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // The network counts as connected only when it reports INTERNET together with
            // VALIDATED.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
        // What WorkManager.initialize does; it would keep the first test's instance for the JVM,
        // where each new application needs its own, as in a new process.
        val configuration = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
        )
        return app
    }

    /** Runs the main looper, which starts the workers, until the work is in a state that ends. */
    fun awaitWork(id: UUID, ended: (WorkInfo) -> Boolean = { it.state.isFinished }): WorkInfo {
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // The 30 s limit makes a stuck job fail the test with its state instead of hanging.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling delivers what was posted to the main thread. Workers run on their own
            // threads, so the state is re-read after a 20 ms pause.
            shadowOf(Looper.getMainLooper()).idle()
            val info = workManager.getWorkInfoById(id).get()
            if (ended(info)) return info
            check(System.currentTimeMillis() < deadline) { "work $id is still ${info.state}" }
            Thread.sleep(20)
        }
    }
}
