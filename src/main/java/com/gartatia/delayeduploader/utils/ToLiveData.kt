/*
 * Contract for objects that expose their WorkManager WorkInfo as LiveData for a given context.
 */
package com.gartatia.delayeduploader.utils

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo

interface ToLiveData {
    fun getWorkInfoByLiveData(context: Context): LiveData<WorkInfo>
}
