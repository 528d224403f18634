/*
 * Maps rows of the groups table to GroupDBModel objects and back. Every read goes through query,
 * which copies the whole cursor into a list before closing it, and every write goes through
 * values.
 */
package com.server.auditor.ssh.client.database.adapters

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import com.server.auditor.ssh.client.database.models.GroupDBModel

/** Rows of the groups table; status 1 = synced, 0 = not yet synced. */
class GroupDBAdapter(private val h: SQLiteOpenHelper) {
    private fun query(where: String, vararg args: String) =
        h.readableDatabase.query("groups", null, where, args, null, null, null).use { c ->
            List(c.count) {
                c.moveToPosition(it)
                // Columns are read by index in DBHelper's order: 0 _id, 1 title, 2
                // parent_group_id, 3 status, 4 deleted. A null parent stays null rather than
                // becoming 0.
                GroupDBModel(c.getString(1), if (c.isNull(2)) null else c.getLong(2)).apply {
                    idInDatabase = c.getLong(0)
                    isSynced = c.getInt(3) == 1
                    isDeleted = c.getInt(4) == 1
                }
            }
        }

    private fun values(g: GroupDBModel) = ContentValues().apply {
        put("title", g.title)
        put("parent_group_id", g.parentGroupId)
        put("status", if (g.isSynced) 1 else 0)
        put("deleted", if (g.isDeleted) 1 else 0)
    }

    fun getItemsListByGroupId(id: Long) = query("parent_group_id=?", "$id")

    fun getItemByLocalId(id: Long) = query("_id=?", "$id").firstOrNull()

    /**
     * Skips the group's own row, so keeping its current title is no repeat; an unsaved group has
     * id 0, which no stored AUTOINCREMENT row has.
     */
    fun checkOnRepeatInNotDeletedItems(g: GroupDBModel) =
        query("title=? AND deleted=0 AND _id<>?", g.title, "${g.idInDatabase}").isNotEmpty()

    fun getUnsyncedCount() = query("status=0").size

    /** Inserts the group as not synced and sets its idInDatabase. */
    fun add(g: GroupDBModel): Long {
        g.isSynced = false
        g.idInDatabase = h.writableDatabase.insertOrThrow("groups", null, values(g))
        return g.idInDatabase
    }

    fun update(g: GroupDBModel) =
        h.writableDatabase.update("groups", values(g), "_id=?", arrayOf("${g.idInDatabase}"))

    fun clear() = h.writableDatabase.delete("groups", null, null)
}
