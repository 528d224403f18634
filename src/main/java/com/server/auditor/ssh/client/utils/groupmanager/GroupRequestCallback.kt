/*
 * Callback that receives a requested group, which may be null.
 */
package com.server.auditor.ssh.client.utils.groupmanager

import com.server.auditor.ssh.client.database.models.GroupDBModel

interface GroupRequestCallback {
    fun onGroupReceived(group: GroupDBModel?)
}
