/*
 * Declares the solo store's schema version and its three DAOs; build returns a new Room database
 * on the file imonit.db on each call, with no migrations added to the builder.
 */
package com.gardevio.imonit.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The solo-mode store: tasks, the LP ledger and repeating-task templates. */
@Database(entities = [TaskEntity::class, LedgerEntity::class, TemplateEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun ledgerDao(): LedgerDao
    abstract fun templateDao(): TemplateDao

    companion object {
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "imonit.db").build()
    }
}
