/*
 * Checks Recurrence's weekly and monthly date rules on fixed calendar dates, through firstDue,
 * nextAfter and label.
 */
package com.gardevio.imonit.ui.model

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** The repeat rules that template materialization rests on. */
class RecurrenceTest {
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun weeklyOnChosenDaysStartsOnTheFirstOfThemAndCyclesThroughThem() {
        // Days 4 and 2 are ISO Thursday and Tuesday, listed out of order. From a Monday, the dates
        // go to the next day, then Thursday, then the following Tuesday.
        val r = Recurrence("weekly", listOf(4, 2))
        assertEquals(d("2026-12-15"), r.firstDue(d("2026-12-14")))
        assertEquals(d("2026-12-17"), r.nextAfter(d("2026-12-15")))
        assertEquals(d("2026-12-22"), r.nextAfter(d("2026-12-17")))
    }

    @Test
    fun monthlyOnADayPastThisMonthStartsNextMonth() {
        val r = Recurrence("monthly", monthDay = 15)
        // firstDue counts the start day itself, while a start past the 15th moves to the next
        // month's 15th.
        assertEquals(d("2027-01-15"), r.firstDue(d("2026-12-16")))
        assertEquals(d("2026-12-15"), r.firstDue(d("2026-12-15")))
    }

    @Test
    fun monthlyOnTheLastDayClampsToShortMonthsWithoutDrifting() {
        val r = Recurrence("monthly", monthDay = 31)
        // The 31st clamps to a short month's last day and returns to the 31st afterwards, giving
        // 29 in a leap year.
        assertEquals(d("2027-02-28"), r.nextAfter(d("2027-01-31")))
        assertEquals(d("2027-03-31"), r.nextAfter(d("2027-02-28")))
        assertEquals(d("2028-02-29"), r.nextAfter(d("2028-01-31")))
        assertEquals("Monthly · last day", r.label())
    }
}
