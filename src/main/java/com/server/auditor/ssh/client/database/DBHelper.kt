/*
 * Opens the local.db SQLite file at schema version 1 and creates the groups table the first time.
 * GroupDBAdapter reads these columns by position, so their order here matters.
 */
package com.server.auditor.ssh.client.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The app's one local database. */
class DBHelper(c: Context) : SQLiteOpenHelper(c, "local.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE groups(_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, " +
            "parent_group_id INTEGER, status INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)"
    )

    override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
}
