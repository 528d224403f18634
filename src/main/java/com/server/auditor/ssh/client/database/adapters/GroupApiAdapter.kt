/*
 * Saves an edited group through GroupDBAdapter.update after clearing its synced flag, so it counts
 * as unsynced.
 */
package com.server.auditor.ssh.client.database.adapters

import com.server.auditor.ssh.client.database.models.GroupDBModel

class GroupApiAdapter(private val db: GroupDBAdapter) {
    /** Writes the changed row and marks it for sync. */
    fun putItem(g: GroupDBModel) {
        g.isSynced = false
        db.update(g)
    }
}
