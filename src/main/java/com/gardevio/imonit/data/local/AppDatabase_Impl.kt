/*
 * Implements AppDatabase for Room: its open delegate creates the tasks, ledger and task_templates
 * tables on a new file and can check that the file's columns match what the entities expect, and
 * it sets up the change tracking that the DAOs' Flows rely on. Each DAO is built against this
 * database on first use and then reused. The three table names, and each table's columns, must
 * agree across the CREATE statements, the validation maps, the invalidation tracker and
 * clearAllTables; a column changed in only one place makes validation report that table as
 * mismatched.
 */
package com.gardevio.imonit.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

/**
 * Room's generated implementation of [AppDatabase], in the form its compiler writes (room-compiler
 * 2.7 is not served here). Room finds it by name from AppDatabase.build().
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use by its accessor below and then reused, so one database holds
   * one instance per DAO; Kotlin's default lazy lock keeps concurrent first calls from making two.
   */
  private val _taskDao: Lazy<TaskDao> = lazy {
    TaskDao_Impl(this)
  }

  private val _ledgerDao: Lazy<LedgerDao> = lazy {
    LedgerDao_Impl(this)
  }

  private val _templateDao: Lazy<TemplateDao> = lazy {
    TemplateDao_Impl(this)
  }

  /**
   * Room opens the file through this delegate; the first argument is the schema version and must
   * equal version = 1 on AppDatabase, and the same identity string is passed twice and also
   * written into room_master_table below.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "88904524286baf08075fb3228d413337", "88904524286baf08075fb3228d413337") {
      // Runs on a new database file; each column's type and NOT NULL here must match the TableInfo
      // maps in onValidateSchema, or the check there reports the table as changed.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `templateId` TEXT, `title` TEXT NOT NULL, `notes` TEXT, `kind` TEXT NOT NULL, `status` TEXT NOT NULL, `points` INTEGER NOT NULL, `dueAt` INTEGER, `completedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ledger` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amount` INTEGER NOT NULL, `type` TEXT NOT NULL, `note` TEXT, `ref` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_templates` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `notes` TEXT, `freq` TEXT NOT NULL, `intervalN` INTEGER NOT NULL, `weekdays` TEXT NOT NULL, `monthDay` INTEGER, `nextDueAt` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room keeps the schema's identity string in this bookkeeping table and compares it with
        // the delegate's on later opens; INSERT OR REPLACE keeps a single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '88904524286baf08075fb3228d413337')")
      }

      // Drops only the three entity tables, leaving room_master_table; IF EXISTS lets it run on a
      // partly built file.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tasks`")
        connection.execSQL("DROP TABLE IF EXISTS `ledger`")
        connection.execSQL("DROP TABLE IF EXISTS `task_templates`")
      }

      // Nothing is seeded, so a new database starts with no tasks, ledger rows or templates.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts the invalidation tracker on this connection; without it, writes would not wake the
      // Flows returned by the DAOs.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // This schema has no FTS tables, so there are no sync triggers for this call to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds the expected TableInfo, reads the actual one from the file with
      // read, and returns on the first mismatch with both listed; only when all three match is the
      // result valid.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null, primary-key position (1 for the key, 0
        // otherwise) and default value; id here is a non-null key at position 1, as in CREATE
        // TABLE tasks.
        _columnsTasks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("templateId", TableInfo.Column("templateId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("points", TableInfo.Column("points", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTasks.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTasks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTasks: TableInfo = TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks)
        val _existingTasks: TableInfo = read(connection, "tasks")
        // TableInfo equality compares columns, foreign keys and indices, none of the latter two
        // declared here, so an extra index or a changed column in the file fails the check.
        if (!_infoTasks.equals(_existingTasks)) {
          return RoomOpenDelegate.ValidationResult(false, """tasks(com.gardevio.imonit.data.local.TaskEntity).
              | Expected:
              |""".trimMargin() + _infoTasks + """
              |
              | Found:
              |""".trimMargin() + _existingTasks)
        }
        val _columnsLedger: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The key is INTEGER and not null even though CREATE TABLE lets SQLite fill it through
        // AUTOINCREMENT.
        _columnsLedger.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("ref", TableInfo.Column("ref", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLedger.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLedger: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLedger: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLedger: TableInfo = TableInfo("ledger", _columnsLedger, _foreignKeysLedger, _indicesLedger)
        val _existingLedger: TableInfo = read(connection, "ledger")
        if (!_infoLedger.equals(_existingLedger)) {
          return RoomOpenDelegate.ValidationResult(false, """ledger(com.gardevio.imonit.data.local.LedgerEntity).
              | Expected:
              |""".trimMargin() + _infoLedger + """
              |
              | Found:
              |""".trimMargin() + _existingLedger)
        }
        val _columnsTaskTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTaskTemplates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("freq", TableInfo.Column("freq", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("intervalN", TableInfo.Column("intervalN", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("weekdays", TableInfo.Column("weekdays", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("monthDay", TableInfo.Column("monthDay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTaskTemplates.put("nextDueAt", TableInfo.Column("nextDueAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // isActive is stored as INTEGER, the 0 and 1 that TemplateDao's queries compare against.
        _columnsTaskTemplates.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTaskTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTaskTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTaskTemplates: TableInfo = TableInfo("task_templates", _columnsTaskTemplates, _foreignKeysTaskTemplates, _indicesTaskTemplates)
        val _existingTaskTemplates: TableInfo = read(connection, "task_templates")
        if (!_infoTaskTemplates.equals(_existingTaskTemplates)) {
          return RoomOpenDelegate.ValidationResult(false, """task_templates(com.gardevio.imonit.data.local.TemplateEntity).
              | Expected:
              |""".trimMargin() + _infoTaskTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingTaskTemplates)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views; the three names listed are the ones a DAO may pass to createFlow,
   * as tasks and ledger are in the Flow queries.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tasks", "ledger", "task_templates")
  }

  /**
   * Deletes every row of the three tables; the false says no foreign keys are declared, which
   * matches the empty foreign-key sets above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "tasks", "ledger", "task_templates")
  }

  /**
   * Maps each DAO to the converter classes it needs; the task and ledger DAOs report empty lists,
   * since their columns are plain text and integers.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TaskDao::class, TaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LedgerDao::class, LedgerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TemplateDao::class, TemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs or migrations are declared, which fits a database still at version 1.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Accessors hand out the lazily built DAOs, so repeated calls return the same object.
   */
  public override fun taskDao(): TaskDao = _taskDao.value

  public override fun ledgerDao(): LedgerDao = _ledgerDao.value

  public override fun templateDao(): TemplateDao = _templateDao.value
}
