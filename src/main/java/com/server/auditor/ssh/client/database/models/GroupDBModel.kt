/*
 * In-memory group row; idInDatabase stays 0 until GroupDBAdapter.add stores it.
 */
package com.server.auditor.ssh.client.database.models

class GroupDBModel(var title: String, var parentGroupId: Long? = null) {
    var idInDatabase = 0L
    var isDeleted = false
    var isSynced = false
    var parentGroupDBModel: GroupDBModel? = null
}
