/*
 * Stores recurring task templates in a Room database, inserting them, streaming the active ones
 * and updating their due time or active flag. One insert adapter is built once in init and binds
 * each TemplateEntity field to the nine placeholders in column order. The queries read rows back
 * by column name into the same nine-argument constructor. Writes run through performSuspending as
 * write transactions, while dueTemplates runs read-only without one. active() is a Flow that
 * re-runs its query whenever Room reports a change to task_templates.
 */
package com.gardevio.imonit.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ObjectLiteralToLambda", "UNCHECKED_CAST", "LocalVariableName")
class TemplateDao_Impl(
  __db: RoomDatabase,
) : TemplateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTemplateEntity: EntityInsertAdapter<TemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTemplateEntity = object : EntityInsertAdapter<TemplateEntity>() {
      // INSERT OR ABORT makes an insert with an existing id fail with a constraint error instead
      // of replacing the row, so each new template needs a fresh id.
      override fun createQuery(): String = "INSERT OR ABORT INTO `task_templates` (`id`,`title`,`notes`,`freq`,`intervalN`,`weekdays`,`monthDay`,`nextDueAt`,`isActive`) VALUES (?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: TemplateEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        // Absent notes and monthDay are bound as SQL NULL so that reads can restore null through
        // isNull.
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpNotes)
        }
        statement.bindText(4, entity.freq)
        statement.bindLong(5, entity.intervalN.toLong())
        statement.bindText(6, entity.weekdays)
        val _tmpMonthDay: Int? = entity.monthDay
        if (_tmpMonthDay == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpMonthDay.toLong())
        }
        statement.bindLong(8, entity.nextDueAt)
        // isActive is stored as integer 1 or 0, which matches the isActive = 1 filters; reads
        // treat any nonzero value as true.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
  }

  public override suspend fun insert(template: TemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTemplateEntity.insert(_connection, template)
  }

  /**
   * Emits a new list sorted by title each time task_templates changes, or an empty list when no
   * active rows exist.
   */
  public override fun active(): Flow<List<TemplateEntity>> {
    val _sql: String = "SELECT * FROM task_templates WHERE isActive = 1 ORDER BY title"
    return createFlow(__db, false, arrayOf("task_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indices are resolved by name once, before stepping, so the column order of SELECT
        // * does not matter, and a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfFreq: Int = getColumnIndexOrThrow(_stmt, "freq")
        val _columnIndexOfIntervalN: Int = getColumnIndexOrThrow(_stmt, "intervalN")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfMonthDay: Int = getColumnIndexOrThrow(_stmt, "monthDay")
        val _columnIndexOfNextDueAt: Int = getColumnIndexOrThrow(_stmt, "nextDueAt")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<TemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TemplateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpFreq: String
          _tmpFreq = _stmt.getText(_columnIndexOfFreq)
          val _tmpIntervalN: Int
          // The stored Long is narrowed with toInt, so a value outside the Int range would be
          // truncated.
          _tmpIntervalN = _stmt.getLong(_columnIndexOfIntervalN).toInt()
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpMonthDay: Int?
          if (_stmt.isNull(_columnIndexOfMonthDay)) {
            _tmpMonthDay = null
          } else {
            _tmpMonthDay = _stmt.getLong(_columnIndexOfMonthDay).toInt()
          }
          val _tmpNextDueAt: Long
          _tmpNextDueAt = _stmt.getLong(_columnIndexOfNextDueAt)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item = TemplateEntity(_tmpId,_tmpTitle,_tmpNotes,_tmpFreq,_tmpIntervalN,_tmpWeekdays,_tmpMonthDay,_tmpNextDueAt,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns active templates whose nextDueAt is at or before horizon, in no set order. For
   * example, horizon 1000 includes a row due at 1000 but not one due at 1001.
   */
  public override suspend fun dueTemplates(horizon: Long): List<TemplateEntity> {
    val _sql: String = "SELECT * FROM task_templates WHERE isActive = 1 AND nextDueAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, horizon)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfFreq: Int = getColumnIndexOrThrow(_stmt, "freq")
        val _columnIndexOfIntervalN: Int = getColumnIndexOrThrow(_stmt, "intervalN")
        val _columnIndexOfWeekdays: Int = getColumnIndexOrThrow(_stmt, "weekdays")
        val _columnIndexOfMonthDay: Int = getColumnIndexOrThrow(_stmt, "monthDay")
        val _columnIndexOfNextDueAt: Int = getColumnIndexOrThrow(_stmt, "nextDueAt")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _result: MutableList<TemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TemplateEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpFreq: String
          _tmpFreq = _stmt.getText(_columnIndexOfFreq)
          val _tmpIntervalN: Int
          _tmpIntervalN = _stmt.getLong(_columnIndexOfIntervalN).toInt()
          val _tmpWeekdays: String
          _tmpWeekdays = _stmt.getText(_columnIndexOfWeekdays)
          val _tmpMonthDay: Int?
          if (_stmt.isNull(_columnIndexOfMonthDay)) {
            _tmpMonthDay = null
          } else {
            _tmpMonthDay = _stmt.getLong(_columnIndexOfMonthDay).toInt()
          }
          val _tmpNextDueAt: Long
          _tmpNextDueAt = _stmt.getLong(_columnIndexOfNextDueAt)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          _item = TemplateEntity(_tmpId,_tmpTitle,_tmpNotes,_tmpFreq,_tmpIntervalN,_tmpWeekdays,_tmpMonthDay,_tmpNextDueAt,_tmpIsActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears isActive so the row drops out of active() and dueTemplates but stays in the table; an
   * unknown id changes nothing and raises no error.
   */
  public override suspend fun deactivate(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE task_templates SET isActive = 0 WHERE id = ?"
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
   * Overwrites nextDueAt for one template; an unknown id updates no row.
   */
  public override suspend fun advance(id: String, nextDueAt: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE task_templates SET nextDueAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // nextDueAt binds to placeholder 1 and id to placeholder 2, matching their order in the SQL.
      _stmt.bindLong(_argIndex, nextDueAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps directly to a String, Int, Long or
     * Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
