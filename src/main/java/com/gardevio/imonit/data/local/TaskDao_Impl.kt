/*
 * Runs the task queries for TaskDao on SQLite. Inserts and the status updates run as write
 * transactions through performSuspending, while todayTasks and upcomingTasks return Flows from
 * createFlow that re-run whenever the tasks table changes, so completing or cancelling a task
 * drops it from both lists. Every update matches only rows whose status is 'open', which keeps a
 * task from leaving that state twice. Both Flow queries map rows to TaskEntity the same way,
 * reading nullable columns through isNull.
 */
package com.gardevio.imonit.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room's generated implementation of [TaskDao], in the form its compiler writes (room-compiler
 * 2.7 is not served here).
 */
@Suppress("ObjectLiteralToLambda", "UNCHECKED_CAST", "LocalVariableName")
class TaskDao_Impl(
  __db: RoomDatabase,
) : TaskDao {
  private val __db: RoomDatabase

  /**
   * One adapter serves insert and insertAll; bind's positions 1 to 9 must follow the column order
   * in the INSERT text.
   */
  private val __insertAdapterOfTaskEntity: EntityInsertAdapter<TaskEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTaskEntity = object : EntityInsertAdapter<TaskEntity>() {
      // The id is the caller's text key, bound as given; OR ABORT makes a second row with an
      // existing id throw and undoes that statement.
      override fun createQuery(): String = "INSERT OR ABORT INTO `tasks` (`id`,`templateId`,`title`,`notes`,`kind`,`status`,`points`,`dueAt`,`completedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        statement.bindText(1, entity.id)
        val _tmpTemplateId: String? = entity.templateId
        if (_tmpTemplateId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTemplateId)
        }
        statement.bindText(3, entity.title)
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNotes)
        }
        statement.bindText(5, entity.kind)
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.points.toLong())
        // A null dueAt is stored as NULL, which todayTasks includes and upcomingTasks excludes
        // while the task is open.
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDueAt)
        }
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCompletedAt)
        }
      }
    }
  }

  public override suspend fun insert(task: TaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskEntity.insert(_connection, task)
  }

  /**
   * The whole list goes in one transaction, so a duplicate id anywhere rolls back every row of the
   * call; an empty list inserts nothing.
   */
  public override suspend fun insertAll(tasks: List<TaskEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskEntity.insert(_connection, tasks)
  }

  /**
   * Example with before 1000 and open tasks due at 500, 1500 and none: the result is 500 then the
   * undated one, since dueAt IS NULL sorts 0 before 1, and 1500 is left to upcomingTasks.
   */
  public override fun todayTasks(before: Long): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks WHERE status = 'open' AND (dueAt IS NULL OR dueAt < ?) ORDER BY dueAt IS NULL, dueAt"
    // The false means the query runs outside a transaction; each change to tasks emits a new list.
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        // Indexes are found by name once per run, and a missing column throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTemplateId: String?
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPoints: Int
          // points is read as a long and narrowed to Int, the field's type.
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item = TaskEntity(_tmpId,_tmpTemplateId,_tmpTitle,_tmpNotes,_tmpKind,_tmpStatus,_tmpPoints,_tmpDueAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * dueAt >= from is never true for NULL, so undated tasks never appear; with from equal to
   * todayTasks' before, the two lists split the dated open tasks with no overlap.
   */
  public override fun upcomingTasks(from: Long): Flow<List<TaskEntity>> {
    val _sql: String = "SELECT * FROM tasks WHERE status = 'open' AND dueAt >= ? ORDER BY dueAt"
    return createFlow(__db, false, arrayOf("tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTemplateId: Int = getColumnIndexOrThrow(_stmt, "templateId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfPoints: Int = getColumnIndexOrThrow(_stmt, "points")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<TaskEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTemplateId: String?
          if (_stmt.isNull(_columnIndexOfTemplateId)) {
            _tmpTemplateId = null
          } else {
            _tmpTemplateId = _stmt.getText(_columnIndexOfTemplateId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpPoints: Int
          _tmpPoints = _stmt.getLong(_columnIndexOfPoints).toInt()
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          _item = TaskEntity(_tmpId,_tmpTemplateId,_tmpTitle,_tmpNotes,_tmpKind,_tmpStatus,_tmpPoints,_tmpDueAt,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Example: the first call on an open task sets it completed and returns 1; a second call, or one
   * with an unknown id, matches no row and returns 0.
   */
  public override suspend fun markCompleted(id: String, completedAt: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tasks SET status = 'completed', completedAt = ? WHERE id = ? AND status = 'open'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, completedAt)
      // completedAt fills the first placeholder and id the second, as in the SQL text.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // Counts the rows changed by the statement just stepped on this connection, so it must
      // follow step inside this same block.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * A task that is not open, or an unknown id, is left as it is; the call returns nothing, so the
   * caller cannot tell whether a row changed.
   */
  public override suspend fun cancel(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tasks SET status = 'cancelled' WHERE id = ? AND status = 'open'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Every open task from the template becomes cancelled in one statement; tasks already completed
   * or cancelled keep their status and completedAt.
   */
  public override suspend fun cancelByTemplate(templateId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tasks SET status = 'cancelled' WHERE templateId = ? AND status = 'open'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, templateId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed: every TaskEntity field is a String, Int or Long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
