/*
 * Checks the solo-mode rules for tasks and points against the application's own repository and
 * Room database. Tasks are added through LocalFacade and completed through the repository. Each
 * test reads results back with first() on the repository's flows, so it sees one snapshot of each
 * list. Dates are built from today in the system zone, so the day-boundary and weekday cases hold
 * on any day the tests run.
 */
package com.gardevio.imonit.data

import androidx.test.core.app.ApplicationProvider
import com.gardevio.imonit.ImOnItApplication
import com.gardevio.imonit.data.local.AppDatabase
import com.gardevio.imonit.data.local.LedgerEntity
import com.gardevio.imonit.ui.model.Recurrence
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The solo-mode rules, through LocalFacade and the repository and Room database the application builds. */
@RunWith(RobolectricTestRunner::class)
class TaskRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<ImOnItApplication>()
    private val repo = app.repository
    private val facade = LocalFacade(repo, MainScope())
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    /**
     * Gives the epoch millis of local midnight a number of days from today, so midnight(1) - 1 is
     * the last millisecond of today.
     */
    private fun midnight(days: Long) = today.plusDays(days).atStartOfDay(zone).toInstant().toEpochMilli()
    private suspend fun open() = repo.todayTasks().first() + repo.upcomingTasks().first()
    /**
     * The !! holds only while every open task has a due date, as in the recurrence tests.
     */
    private suspend fun dates() = open().map { Instant.ofEpochMilli(it.dueAt!!).atZone(zone).toLocalDate() }

    @Test
    fun mintsTenUpToTheDailyCapAndNeverTwice() = runBlocking {
        repeat(7) { facade.addSelfTask("chore $it", null, null) }
        val tasks = repo.todayTasks().first()
        val results = tasks.map { repo.completeSelfTask(it.id) }
        // Six mints of 10 reach the cap of 60, so the seventh completion reports CapReached and
        // mints nothing.
        assertEquals(List(6) { CompleteResult.Minted(10) } + CompleteResult.CapReached, results)
        // A second completion of the same task is refused instead of minting again.
        assertEquals(CompleteResult.AlreadyDone, repo.completeSelfTask(tasks[0].id))
        assertEquals(60, repo.balance().first())
        assertEquals(60, repo.mintedToday().first())
        // The capped task is done all the same.
        assertTrue(repo.todayTasks().first().isEmpty())
    }

    @Test
    fun mintClampsToWhatIsLeftUnderTheCap() = runBlocking {
        // A mint row of 55 leaves 5 under the cap of 60, so the next completion is clamped to
        // Minted(5).
        AppDatabase.build(app).ledgerDao().insert(LedgerEntity(amount = 55, type = "mint"))
        facade.addSelfTask("one more", null, null)
        assertEquals(CompleteResult.Minted(5), repo.completeSelfTask(repo.todayTasks().first().single().id))
    }

    @Test
    fun todayHoldsOverdueAndUndatedTasksAndUpcomingStartsTomorrow() = runBlocking {
        facade.addSelfTask("undated", null, null)
        facade.addSelfTask("overdue", midnight(-2), null)
        facade.addSelfTask("tonight", midnight(1) - 1, null)
        facade.addSelfTask("tomorrow", midnight(1), null)
        // The overdue task and the end-of-today task come in due order, with the undated task
        // after them, and a due time of exactly tomorrow's midnight belongs to upcoming.
        assertEquals(listOf("overdue", "tonight", "undated"), repo.todayTasks().first().map { it.title })
        assertEquals(listOf("tomorrow"), repo.upcomingTasks().first().map { it.title })
    }

    @Test
    fun weeklyTemplateMakesItsDaysUpToAWeekAheadWithoutDuplicates() = runBlocking {
        facade.addSelfTask("bins", null, Recurrence("weekly", listOf(1, 4)))
        facade.refresh()
        // Days 1 and 4 are ISO Monday and Thursday, and the window runs from today to seven days
        // ahead inclusive, so a weekday that matches today appears twice.
        val expected = (0..7L).map { today.plusDays(it) }
            .filter { it.dayOfWeek == DayOfWeek.MONDAY || it.dayOfWeek == DayOfWeek.THURSDAY }
        assertEquals(expected, dates())
        // Given no date, the repository starts on the rule's first day too, not on today.
        repo.addTask("recycling", null, null, Recurrence("weekly", listOf(today.plusDays(1).dayOfWeek.value)))
        assertEquals(listOf(midnight(1)), open().filter { it.title == "recycling" }.map { it.dueAt })
    }

    @Test
    fun dailyTemplateAdvancesToTheHorizonAndStopsWhenRemoved() = runBlocking {
        facade.addSelfTask("water plants", null, Recurrence("daily"))
        // A second run resumes past what the first made.
        facade.refresh()
        assertEquals((0..7L).map { today.plusDays(it) }, dates())
        facade.addSelfTask("one-off", null, null)
        // Removing the template also takes its open instances off both lists, which is why only
        // the one-off remains.
        facade.removeTemplate(repo.activeTemplates().first().single().id)
        facade.refresh()
        assertEquals(listOf("one-off"), open().map { it.title })
        assertTrue(repo.activeTemplates().first().isEmpty())
    }
}
