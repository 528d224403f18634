/*
 * Group hierarchy helpers that move database work off the main thread and report results back on
 * it. Each async helper opens its own coroutine scope with a SupervisorJob, runs the query or
 * write on Dispatchers.Default and calls back on Dispatchers.Main. findAndFixCycles uses the
 * recursive descendant search before reparenting a group.
 */
package com.server.auditor.ssh.client.utils.groupmanager

import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * True when localId matches a descendant at any depth; the element's own id is not checked, so a
 * group does not count as containing itself.
 */
fun containsGroupId(
    groupDBAdapter: GroupDBAdapter,
    element: GroupDBModel,
    localId: Long
): Boolean {
    return searchDescendants(groupDBAdapter, element, localId)
}

private fun searchDescendants(
    groupDBAdapter: GroupDBAdapter,
    element: GroupDBModel,
    localId: Long
): Boolean {
    // Depth-first: each child is tested, then its whole subtree is searched before the next
    // sibling, stopping at the first match.
    val descendants = groupDBAdapter.getItemsListByGroupId(element.idInDatabase)
    for (child in descendants) {
        if (child.idInDatabase == localId) return true
        if (searchDescendants(groupDBAdapter, child, localId)) return true
    }
    return false
}

fun GroupSaver.saveGroupAsync(
    group: GroupDBModel,
    onSuccess: () -> Unit,
    onFail: (Throwable) -> Unit
): Job {
    // The returned Job lets the caller cancel; an exception from save, onSuccess or onSaved goes
    // to onFail.
    return CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
        try {
            withContext(Dispatchers.Default) { save(group) }
            onSuccess()
            onSaved(group.parentGroupId)
        } catch (t: Throwable) {
            onFail(t)
        }
    }
}

fun checkRepeating(group: GroupDBModel, onResult: (hasRepeat: Boolean) -> Unit) {
    CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
        val hasRepeat = withContext(Dispatchers.Default) {
            SAFactory.getInstance().groupDBAdapter.checkOnRepeatInNotDeletedItems(group)
        }
        onResult(hasRepeat)
    }
}

fun findAndFixCycles(
    groupDBAdapter: GroupDBAdapter,
    group: GroupDBModel,
    callback: () -> Unit
) {
    CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
        val parent = group.parentGroupDBModel
        // Nothing changes when the group has no parent or its parent is the group itself.
        if (parent != null && parent.idInDatabase != group.idInDatabase) {
            // Moving the group under one of its own descendants would create a cycle,
            // so its direct children are re-attached to the group's current parent first.
            if (containsGroupId(groupDBAdapter, group, parent.idInDatabase)) {
                val children = groupDBAdapter.getItemsListByGroupId(group.idInDatabase)
                for (child in children) {
                    // Each child moves up one level to the group's old parent, then is written
                    // through groupApiAdapter.
                    child.parentGroupId = group.parentGroupId
                    SAFactory.getInstance().groupApiAdapter.putItem(child)
                }
            }
            // Only the in-memory model gets the new parent id.
            group.parentGroupId = parent.idInDatabase
        }
        withContext(Dispatchers.Main) { callback() }
    }
}

fun GroupDBAdapter.requestGroupByLocalId(
    localId: Long,
    callback: GroupRequestCallback
) {
    CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
        try {
            val group = getItemByLocalId(localId)
            withContext(Dispatchers.Main) { callback.onGroupReceived(group) }
        } catch (e: Throwable) {
            // Any failure is reported as a null group, so callers must handle null.
            withContext(Dispatchers.Main) { callback.onGroupReceived(null) }
        }
    }
}
