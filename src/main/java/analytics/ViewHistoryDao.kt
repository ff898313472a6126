/*
 * Reads view_history rows in pages around a time_viewed cursor, and inserts rows.
 */
package analytics

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ViewHistoryDao {
    /**
     * isNewerThan picks rows strictly after (true) or strictly before (false) timeViewed, newest
     * first, up to limit rows; for example, cursor 100 with false returns rows below 100.
     */
    @Query("SELECT * from view_history WHERE CASE WHEN :isNewerThan THEN time_viewed > :timeViewed ELSE time_viewed < :timeViewed END ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun getRecentEntries(timeViewed: Long, isNewerThan: Boolean, limit: Int): List<ViewHistoryEntity>

    /**
     * Same filter, plus a title that contains searchString; rows with a null title never match.
     */
    @Query("SELECT * from view_history WHERE CASE WHEN :isNewerThan THEN time_viewed > :timeViewed ELSE time_viewed < :timeViewed END AND title LIKE '%' || :searchString || '%' ORDER BY time_viewed DESC LIMIT :limit")
    suspend fun searchEntries(timeViewed: Long, isNewerThan: Boolean, searchString: String, limit: Int): List<ViewHistoryEntity>

    /**
     * An entry with an existing id replaces the stored row, which refreshes its time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(historyEntity: ViewHistoryEntity): Long

}
