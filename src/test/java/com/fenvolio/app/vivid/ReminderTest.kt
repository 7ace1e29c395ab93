/*
 * Tests the daily reminder: NotifyUtil schedules jobs for NotifyJobService, and building and
 * starting that service by hand stands in for the system firing the job. Each scheduling test
 * stores the reminder time in preferences and starts the jobs. It then reads notifications,
 * pending jobs and the stored time back through the system services and Preferences. The remaining
 * tests cover the NotifyDate arithmetic and three small helpers: link spans, view counts and
 * subtitle modes.
 */
package com.fenvolio.app.vivid

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.style.URLSpan
import android.widget.TextView
import com.fenvolio.app.vivid.data.NotifyDate
import com.fenvolio.app.vivid.data.SubtitlesMode
import com.fenvolio.app.vivid.notify.NotifyJobService
import com.fenvolio.app.vivid.notify.NotifyUtil
import com.fenvolio.app.vivid.repository.Preferences
import com.fenvolio.app.vivid.ui.activity.MainActivity
import com.fenvolio.app.vivid.ui.adapter.VideosAdapter
import com.fenvolio.app.vivid.util.MakeLinksUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {

    @get:Rule
    val app = AppRule()

    /**
     * These are getters, so each read returns the current application and fresh lists of
     * notifications and pending jobs.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private val notifications get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private val jobs get() = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs

    /** Runs the scheduled job as the system would. */
    private fun runJob() {
        // Exactly two jobs, ids 0 and 1, must be pending and both must target NotifyJobService;
        // otherwise the job is never run.
        assertEquals(listOf(0, 1), jobs.map { it.id }.sorted())
        assertTrue(jobs.all { it.service.className == NotifyJobService::class.java.name })
        // The job is started with null parameters, and the idle afterwards lets work it posted
        // finish.
        Robolectric.buildService(NotifyJobService::class.java).create().get().onStartJob(null)
        AppDriver.idle()
    }

    @Test
    fun scheduledJobShowsReminderThatOpensAppAndSchedulesNextDay() {
        // An hour ahead, so the time is still in the future when it is scheduled.
        val time = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
        Preferences.prefObject.Notify().time = time
        NotifyUtil.start(context, time)
        runJob()

        val notification = notifications.single()
        assertEquals(context.getString(R.string.notify_title), shadowOf(notification).contentTitle)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Running the job moves the stored time to the next day and leaves two jobs pending again.
        assertEquals(NotifyDate(time).getNextDay(), Preferences.prefObject.Notify().time)
        assertEquals(2, jobs.size)
    }

    @Test
    fun switchedOffShowsNothingButStillSchedulesNextDay() {
        // Turns notify_mode off directly in the default shared preferences. The job then shows
        // nothing but still advances the time.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notify_mode", false).commit()
        val time = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)
        Preferences.prefObject.Notify().time = time
        NotifyUtil.start(context, time)
        runJob()

        assertTrue(notifications.isEmpty())
        assertEquals(NotifyDate(time).getNextDay(), Preferences.prefObject.Notify().time)
    }

    @Test
    fun jobsAndTheirRetryRunFromAMinuteEarlyToFiveSecondsLate() {
        val time = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)
        NotifyUtil.start(context, time)
        for (job in jobs) {
            // Job id n targets time plus n minutes, so id 1 is a retry a minute after id 0. Each
            // job may start one minute before its target and must start no later than five seconds
            // after it, with one second of slack. For a time 10 minutes ahead, id 0 has a minimum
            // latency of about 9 minutes and a maximum delay of about 10 minutes 5 seconds.
            val delay = time + job.id * 60_000 - System.currentTimeMillis()
            assertTrue(Math.abs(job.minLatencyMillis - (delay - 60_000)) < 1000)
            assertTrue(Math.abs(job.maxExecutionDelayMillis - (delay + 5000)) < 1000)
        }
        assertEquals(2, jobs.size)

        // stop cancels both jobs.
        NotifyUtil.stop(context)
        assertTrue(jobs.isEmpty())
    }

    @Test
    fun notifyDateGivesNextOccurrenceAndNextDay() {
        val now = Calendar.getInstance()
        // A NotifyDate for the current hour and minute counts as passed, so it falls on the next
        // day. The modulo wraps the year's last day to day 1.
        val past = Calendar.getInstance().apply { timeInMillis = NotifyDate(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).timeInMillis }
        assertEquals((now.get(Calendar.DAY_OF_YEAR) % now.getActualMaximum(Calendar.DAY_OF_YEAR)) + 1, past.get(Calendar.DAY_OF_YEAR))

        // 23:59 today is still ahead unless the hour is already 23, so the check is skipped in
        // that case.
        if (now.get(Calendar.HOUR_OF_DAY) < 23) {
            val later = Calendar.getInstance().apply { timeInMillis = NotifyDate(23, 59).timeInMillis }
            assertEquals(now.get(Calendar.DAY_OF_YEAR), later.get(Calendar.DAY_OF_YEAR))
            assertEquals(23, later.get(Calendar.HOUR_OF_DAY))
        }
        // getNextDay adds exactly one day in milliseconds.
        assertEquals(TimeUnit.DAYS.toMillis(1), NotifyDate(1_000_000L).getNextDay() - 1_000_000L)
    }

    @Test
    fun publicHelpersWork() {
        val text = SpannableString("see vivid.test now")
        // The URL span covers "vivid.test", characters 4 to 14.
        text.setSpan(URLSpan("https://vivid.test"), 4, 14, 0)
        // reformatText replaces the URLSpan with a CustomerTextClick starting at the same place.
        val links = MakeLinksUtil().reformatText(text)
        val click = links.getSpans(0, links.length, MakeLinksUtil.CustomerTextClick::class.java).single()
        assertEquals(4, links.getSpanStart(click))
        assertTrue(links.getSpans(0, links.length, URLSpan::class.java).isEmpty())
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val view = TextView(activity)
        // The click starts an ACTION_VIEW intent for the span's URL from the view's activity.
        click.onClick(view)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://vivid.test", browser.dataString)

        VideosAdapter(emptyList(), null).setViewsCount(view, 12)
        assertEquals("12 views", view.text.toString())

        // getMode takes an int: 2 gives HIDE_SUBTITLES and 7 gives ALL_SUBTITLES.
        assertEquals(SubtitlesMode.HIDE_SUBTITLES, SubtitlesMode.ALL_SUBTITLES.getMode(2))
        assertEquals(SubtitlesMode.ALL_SUBTITLES, SubtitlesMode.ALL_SUBTITLES.getMode(7))
    }
}
