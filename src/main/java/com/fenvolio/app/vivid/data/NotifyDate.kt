/*
 * Produces notification times in epoch milliseconds, either by wrapping a given instant or by
 * building the next occurrence of an hour and minute. That occurrence moves to tomorrow once the
 * clock time has passed today.
 */
package com.fenvolio.app.vivid.data

import java.util.Calendar

class NotifyDate() {
    var timeInMillis : Long = 0L
    constructor(timeInMillis: Long) : this(){
        this.timeInMillis = timeInMillis
    }

    constructor(hourOfDay: Int, minute: Int) : this(){
        val calendar = Calendar.getInstance()
        if (whetherTimeElapsed(calendar, hourOfDay, minute)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        // Only hour and minute are set, so seconds and milliseconds stay those of the moment of
        // construction.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        timeInMillis = calendar.timeInMillis
    }

    /**
     * Adds one calendar day to the stored time rather than a fixed 24 hours.
     */
    fun getNextDay(): Long {
        val calendar  = Calendar.getInstance()
        calendar.timeInMillis = timeInMillis
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        return calendar.timeInMillis
    }

    /**
     * Compares the hour first, then the minute: with a target of 14:30, a current 14:30 or 15:05
     * counts as elapsed, while 14:29 or 13:59 does not.
     */
    private fun whetherTimeElapsed(calendar: Calendar, hourOfDay: Int, minute: Int) : Boolean {
        val calendarHour = calendar.get(Calendar.HOUR_OF_DAY)
        val calendarMinute = calendar.get(Calendar.MINUTE)
        return if(calendarHour >= hourOfDay){
            if (calendarHour == hourOfDay) {
                calendarMinute >= minute
            } else {
                true
            }
        } else {
            false
        }
    }

}
