/*
 * Room database for the view_history table, created once as a lazily built singleton. Each time it
 * opens, a callback installs a trigger that keeps only the newest rows by time_viewed. Two
 * migrations upgrade older files. 1→2 adds the title, publisher, domain and type columns and an
 * index. 2→3 only refills the publisher column. Both fill their columns through updateAllItems,
 * which deserializes each row's valid_item data and drops any row it cannot process.
 */
package flipboard.history

import android.content.ContentValues
import analytics.ValidItemSerializer
import analytics.ViewHistoryDao
import analytics.ViewHistoryEntity
import analytics.ViewHistoryHelper
import analytics.sourceURL
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import app.feed.recordException
import app.feed.item.ContentItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardSettings

@Database(entities = [ViewHistoryEntity::class], version = 3, exportSchema = false)
@TypeConverters(ValidItemSerializer::class)
abstract class ViewHistoryDatabase : RoomDatabase() {
    abstract fun viewHistoryDao(): ViewHistoryDao

    companion object {
        /**
         * After every insert the trigger deletes all rows outside the newest historyMaxItemCount
         * by time_viewed. For example, with a limit of 100 the 101st insert removes the oldest
         * row. The limit is built into this string when the companion object is first initialized.
         */
        private val TRIM_TRIGGER_SQL = """
            CREATE TRIGGER IF NOT EXISTS trim_view_history_table AFTER INSERT ON view_history
            BEGIN
            DELETE FROM view_history WHERE id NOT IN (SELECT id FROM view_history ORDER BY time_viewed DESC LIMIT ${FlipboardSettings.config.historyMaxItemCount});
            END;
        """.trimIndent()
        /**
         * Plain query with no bound arguments, returning every column of every row for
         * updateAllItems.
         */
        private val ALL_ITEMS_QUERY = object : SupportSQLiteQuery {
            override val sql: String
                get() = "SELECT * FROM view_history"
            override val argCount: Int
                get() = 0

            override fun bindTo(statement: SupportSQLiteProgram) {}
        }
        /**
         * Runs on every open, not just on creation, so the trigger is rebuilt each time.
         */
        private val TRIM_TRIGGER_CALLBACK = object : RoomDatabase.Callback() {
            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                // Drop and re-create the trigger so its LIMIT matches the configured history size
                db.execSQL("DROP TRIGGER IF EXISTS trim_view_history_table")
                db.execSQL(TRIM_TRIGGER_SQL)
            }
        }
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The schema changes are committed in their own transaction before the backfill,
                // so the new columns exist when updateAllItems writes them.
                database.beginTransaction()
                database.execSQL("ALTER TABLE view_history ADD COLUMN title TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN publisher_name TEXT DEFAULT(null)")
                database.execSQL("ALTER TABLE view_history ADD COLUMN domain_name TEXT DEFAULT(null)")
                // NOT NULL with a default, so existing rows satisfy the constraint before they are
                // backfilled.
                database.execSQL("ALTER TABLE view_history ADD COLUMN item_type TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX type_index ON view_history(item_type)")
                database.setTransactionSuccessful()
                database.endTransaction()
                updateAllItems(database) { validItem ->
                    put("title", ViewHistoryHelper.getItemTitle(validItem))
                    put("publisher_name", ViewHistoryHelper.getItemUrl(validItem))
                    put("domain_name", validItem.sourceURL)
                    put("item_type", validItem.type)
                }
            }
        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                updateAllItems(database) { validItem ->
                    put("publisher_name", ViewHistoryHelper.getItemUrl(validItem))
                }
            }
        }

        // Rewrites every row with the given values; rows that fail to update are deleted
        private fun updateAllItems(db: SupportSQLiteDatabase, block: ContentValues.(ContentItem<FeedItem>) -> Unit) {
            // A single ContentValues instance is reused for every row. It is cleared per row so no
            // column carries over from the previous row.
            val values = ContentValues()
            // use closes the cursor even if the loop throws, and the transaction is opened only
            // after the query has run.
            db.query(ALL_ITEMS_QUERY).use { allItems ->
                db.beginTransaction()
                val validItemSerializer = ValidItemSerializer()
                val successfullyMigratedIds = mutableListOf<String>()
                while (allItems.moveToNext()) {
                    try {
                        val id = allItems.getString(allItems.getColumnIndexOrThrow("id"))
                        val itemData: String = allItems.getString(allItems.getColumnIndex("valid_item"))
                        val validItem = validItemSerializer.deserialize(itemData)
                        values.clear()
                        values.block(validItem)
                        db.update("view_history", 4, values, "id=?", arrayOf(id))
                        successfullyMigratedIds.add(id)
                    } catch (e: Exception) {
                        recordException(e)
                    }
                }
                if (successfullyMigratedIds.isNotEmpty()) {
                    // Builds one placeholder per id. For example, three ids give "id NOT IN
                    // (?,?,?)": two "?," repeats plus the closing "?)".
                    val whereClause = "id NOT IN (" + "?,".repeat(successfullyMigratedIds.size - 1) + "?)"
                    db.delete(
                        "view_history",
                        whereClause,
                        successfullyMigratedIds.toTypedArray()
                    )
                } else {
                    // No row succeeded, including the case of an empty table, so every row is
                    // removed.
                    db.execSQL("DELETE FROM view_history")
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }

        /**
         * Kotlin's lazy is synchronized by default, so only one database is built. A version-1
         * file runs MIGRATION_1_2 and then MIGRATION_2_3.
         */
        val instance: ViewHistoryDatabase by lazy {
            Room.databaseBuilder(
                FlipboardManager.instance.context,
                ViewHistoryDatabase::class.java,
                "view_history_database"
            ).addCallback(TRIM_TRIGGER_CALLBACK)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .build()
        }
    }
}
