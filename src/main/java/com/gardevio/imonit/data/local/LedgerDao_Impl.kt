/*
 * Runs the LP ledger queries on SQLite for LedgerDao. Inserts and the one-shot mint total run once
 * inside performSuspending, while balance, mintedSince and recent return Flows from createFlow
 * that re-run their query each time the ledger table changes, so a new entry updates every
 * observer. Every prepared statement is closed in a finally block, even when reading a row throws.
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

/**
 * Room's generated implementation of [LedgerDao], in the form its compiler writes (room-compiler
 * 2.7 is not served here).
 */
@Suppress("ObjectLiteralToLambda", "UNCHECKED_CAST", "LocalVariableName")
class LedgerDao_Impl(
  __db: RoomDatabase,
) : LedgerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLedgerEntity: EntityInsertAdapter<LedgerEntity>
  init {
    this.__db = __db
    // One insert adapter holds the SQL and binding for LedgerEntity; bind's positions 1 to 6 must
    // follow the column order in createQuery.
    this.__insertAdapterOfLedgerEntity = object : EntityInsertAdapter<LedgerEntity>() {
      // nullif(?, 0) lets SQLite assign the id of a new entry, whose id is left at 0.
      override fun createQuery(): String = "INSERT OR ABORT INTO `ledger` (`id`,`amount`,`type`,`note`,`ref`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: LedgerEntity) {
        // Example: a new entry with id 0 binds 0, nullif turns it into NULL and SQLite gives the
        // next key; an entry read back with id 7 and inserted again keeps 7 and, under OR ABORT,
        // fails on the duplicate key.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.amount.toLong())
        statement.bindText(3, entity.type)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNote)
        }
        val _tmpRef: String? = entity.ref
        if (_tmpRef == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRef)
        }
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  /**
   * performSuspending with read-only false and transaction true runs the insert as a write in its
   * own transaction.
   */
  public override suspend fun insert(entry: LedgerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLedgerEntity.insert(_connection, entry)
  }

  public override fun balance(): Flow<Int?> {
    val _sql: String = "SELECT SUM(amount) FROM ledger"
    // Re-runs on every change to ledger. SUM over zero rows still yields one row holding NULL, so
    // an empty ledger emits null, not 0.
    return createFlow(__db, false, arrayOf("ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * since is inclusive: with mint rows at createdAt 100 and 200, since 200 sums the row at 200
   * only, and since 201 gives null because no row is summed.
   */
  public override fun mintedSince(since: Long): Flow<Int?> {
    val _sql: String = "SELECT SUM(amount) FROM ledger WHERE type = 'mint' AND createdAt >= ?"
    return createFlow(__db, false, arrayOf("ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: Int?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun mintedSinceOnce(since: Long): Int {
    val _sql: String = "SELECT COALESCE(SUM(amount), 0) FROM ledger WHERE type = 'mint' AND createdAt >= ?"
    // Read-only and outside a transaction; with since 201 in the same example this returns 0 where
    // mintedSince emits null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun recent(): Flow<List<LedgerEntity>> {
    // Newest first; id breaks ties between entries with the same createdAt millisecond, and
    // AUTOINCREMENT keeps later inserts at higher ids, so the later one comes first. At most 100
    // rows are emitted.
    val _sql: String = "SELECT * FROM ledger ORDER BY createdAt DESC, id DESC LIMIT 100"
    return createFlow(__db, false, arrayOf("ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once before the loop, and a missing column
        // throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRef: Int = getColumnIndexOrThrow(_stmt, "ref")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<LedgerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LedgerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAmount: Int
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpRef: String?
          if (_stmt.isNull(_columnIndexOfRef)) {
            _tmpRef = null
          } else {
            _tmpRef = _stmt.getText(_columnIndexOfRef)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = LedgerEntity(_tmpId,_tmpAmount,_tmpType,_tmpNote,_tmpRef,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
