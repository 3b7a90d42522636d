package com.gardevio.imonit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /** Open tasks due before [before], overdue ones included; undated ones count as today and come last. */
    @Query("SELECT * FROM tasks WHERE status = 'open' AND (dueAt IS NULL OR dueAt < :before) ORDER BY dueAt IS NULL, dueAt")
    fun todayTasks(before: Long): Flow<List<TaskEntity>>

    @Query("SELECT * FROM tasks WHERE status = 'open' AND dueAt >= :from ORDER BY dueAt")
    fun upcomingTasks(from: Long): Flow<List<TaskEntity>>

    @Insert
    suspend fun insert(task: TaskEntity)

    @Insert
    suspend fun insertAll(tasks: List<TaskEntity>)

    /** Returns the rows changed: 0 when the task was not open, so it is never completed twice. */
    @Query("UPDATE tasks SET status = 'completed', completedAt = :completedAt WHERE id = :id AND status = 'open'")
    suspend fun markCompleted(id: String, completedAt: Long): Int

    @Query("UPDATE tasks SET status = 'cancelled' WHERE id = :id AND status = 'open'")
    suspend fun cancel(id: String)

    @Query("UPDATE tasks SET status = 'cancelled' WHERE templateId = :templateId AND status = 'open'")
    suspend fun cancelByTemplate(templateId: String)
}
