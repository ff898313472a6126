/*
 * Opens the users SQLite database at the given schema version. On first creation it makes the
 * three fixed tables plus the caller's newest table. On upgrade it adds only that newest table.
 */
package flipboard.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The users database ("users.db"): per-uid sections, linked accounts, user state and magazines,
 * read and written by UserManager through DatabaseHandler. [newestTable] is the definition of the
 * table the schema [version] added; an older database gets it on upgrade.
 */
class UsersDatabaseHelper(
    version: Int,
    private val newestTable: String,
    context: Context
) : SQLiteOpenHelper(context, "users.db", null, version) {

    /**
     * Each entry is a table name followed by its column list, because the CREATE TABLE prefix is
     * added where it is used; newestTable must therefore come in the same form, such as "name(id
     * INTEGER PRIMARY KEY, ...)".
     */
    private val tables = listOf(
        "sections(id INTEGER PRIMARY KEY, uid TEXT, pos INTEGER, descriptor BLOB, items BLOB, sectionId TEXT, title TEXT, service TEXT, image BLOB, remoteId TEXT, unreadRemoteId TEXT, private INTEGER, tocItem BLOB, metaData BLOB)",
        "accounts(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB, service TEXT, serviceId TEXT, name TEXT, screenName TEXT, email TEXT, image BLOB, profile BLOB, metaData BLOB)",
        "userstate(id INTEGER PRIMARY KEY, uid TEXT, state BLOB, syncNeeded INTEGER, lastRefresh INTEGER)",
        newestTable
    )

    override fun onCreate(db: SQLiteDatabase) {
        for (table in tables) {
            // IF NOT EXISTS makes a repeated create of a table that is already present pass
            // without error.
            db.execSQL("CREATE TABLE IF NOT EXISTS $table")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Existing tables and their rows are left untouched; only the newest table is created, and
        // IF NOT EXISTS makes a repeat harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS $newestTable")
    }
}
