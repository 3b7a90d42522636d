package com.gardevio.imonit.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One LP movement on this device, named as the server's ledger_entries are. ref is the task that
 * minted it.
 */
@Entity(tableName = "ledger")
data class LedgerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amount: Int,
    val type: String,
    val note: String? = null,
    val ref: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
