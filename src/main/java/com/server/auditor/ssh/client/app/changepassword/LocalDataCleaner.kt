/*
 * Deletes every row of the groups table through the shared adapter; the context argument is
 * ignored.
 */
package com.server.auditor.ssh.client.app.changepassword

import android.content.Context
import com.server.auditor.ssh.client.app.SAFactory

object LocalDataCleaner {
    /** Deletes all rows of the app's local database. */
    @JvmStatic
    fun clearLocalData(@Suppress("UNUSED_PARAMETER") context: Context) {
        SAFactory.getInstance().groupDBAdapter.clear()
    }
}
