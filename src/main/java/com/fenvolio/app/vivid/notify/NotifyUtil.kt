/*
 * Schedules a later broadcast to NotifyBroadcastReceiver at a given wall-clock time. On Lollipop
 * and newer, start queues two JobScheduler jobs for NotifyJobService, which sends that broadcast
 * when it runs. On KitKat it sets an exact RTC_WAKEUP alarm whose PendingIntent targets the
 * receiver directly. Below KitKat start does nothing. stop cancels every job this app has in
 * JobScheduler; it does not touch the alarm.
 */
package com.fenvolio.app.vivid.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.support.annotation.RequiresApi
import com.fenvolio.app.vivid.ui.activity.MainActivity
import java.util.concurrent.TimeUnit

class NotifyUtil {
    companion object {
        // support device version => 4.4 +
        private fun startForKitkat(context: Context, triggerTime: Long) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, NotifyBroadcastReceiver::class.java)

            // Request code 0 with FLAG_CANCEL_CURRENT means each call drops the previous
            // PendingIntent for this intent and builds a new one.
            val pi = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            )

            // Clears any alarm matching this PendingIntent before setting the new one, so only one
            // alarm stays pending.
            am.cancel(pi)
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pi)

            // Enables the MainActivity component in the package manager, keeping the running app
            // alive.
            val receiver = ComponentName(context, MainActivity::class.java)
            val pm: PackageManager = context.packageManager
            pm.setComponentEnabledSetting(
                    receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            )
        }


        // This api required minimum 5.0+
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        private fun startForLollipop(context: Context, triggerTime: Long, jobId: Int) {
            val serviceComponent = ComponentName(context, NotifyJobService::class.java)

            val builder = JobInfo.Builder(jobId, serviceComponent)
            // The delay is counted from now. Example: a trigger 10 minutes ahead gives time =
            // 600000, a minimum latency of 540000 and a deadline of 605000. The job then runs
            // between one minute before and five seconds after the trigger.
            val time = triggerTime - System.currentTimeMillis()
            builder.setMinimumLatency(time - TimeUnit.MINUTES.toMillis(1))
            builder.setOverrideDeadline(time + 5000)

            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.schedule(builder.build())
        }

        // triggerTime is in millis
        fun start(context: Context, triggerTime: Long) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startForLollipop(context, triggerTime, 0)

                // schedule again one minute later, under its own id so it does not replace the first
                startForLollipop(context, triggerTime + (1000 * 60), 1)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                startForKitkat(context, triggerTime)
            }
        }

        // stop jobScheduler task && close all jobScheduler task
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        fun stop(context: Context) {
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            jobScheduler.cancelAll()
        }
    }
}
