package com.fenvolio.app.vivid.notify

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent

class NotifyJobService : JobService() {
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    /**
     * Hands the work to NotifyBroadcastReceiver; the job itself does nothing else, so it is
     * finished when this returns.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        val intent = Intent(applicationContext, NotifyBroadcastReceiver::class.java)
        applicationContext.sendBroadcast(intent)
        return false
    }

}
