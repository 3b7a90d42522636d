/*
 * Reads and appends LP ledger rows; the balance and mint totals are sums over the table, each
 * either observed as a Flow or read once.
 */
package com.gardevio.imonit.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LedgerDao {
    /** Null while the ledger is empty. */
    @Query("SELECT SUM(amount) FROM ledger")
    fun balance(): Flow<Int?>

    @Query("SELECT SUM(amount) FROM ledger WHERE type = 'mint' AND createdAt >= :since")
    fun mintedSince(since: Long): Flow<Int?>

    /**
     * COALESCE makes an empty sum 0, where mintedSince emits null.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM ledger WHERE type = 'mint' AND createdAt >= :since")
    suspend fun mintedSinceOnce(since: Long): Int

    @Query("SELECT * FROM ledger ORDER BY createdAt DESC, id DESC LIMIT 100")
    fun recent(): Flow<List<LedgerEntity>>

    @Insert
    suspend fun insert(entry: LedgerEntity)
}
