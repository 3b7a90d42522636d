/*
 * Stores repeating-task templates: active lists them by title, dueTemplates finds those due by a
 * horizon, and deactivate and advance update one row by id.
 */
package com.gardevio.imonit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TemplateDao {
    @Insert
    suspend fun insert(template: TemplateEntity)

    @Query("SELECT * FROM task_templates WHERE isActive = 1 ORDER BY title")
    fun active(): Flow<List<TemplateEntity>>

    /**
     * A nextDueAt equal to horizon counts as due; deactivated templates never return here.
     */
    @Query("SELECT * FROM task_templates WHERE isActive = 1 AND nextDueAt <= :horizon")
    suspend fun dueTemplates(horizon: Long): List<TemplateEntity>

    @Query("UPDATE task_templates SET isActive = 0 WHERE id = :id")
    suspend fun deactivate(id: String)

    @Query("UPDATE task_templates SET nextDueAt = :nextDueAt WHERE id = :id")
    suspend fun advance(id: String, nextDueAt: Long)
}
