/*
 * Two hooks: save stores a group, and onSaved receives its parent id, which may be null.
 */
package com.server.auditor.ssh.client.utils.groupmanager

import com.server.auditor.ssh.client.database.models.GroupDBModel

interface GroupSaver {
    fun save(group: GroupDBModel)
    fun onSaved(parentGroupId: Long?)
}
