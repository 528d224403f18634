/*
 * Singleton handing out the groups table adapter, rebuilt over a new DBHelper whenever App's
 * context differs from the last one seen; groupApiAdapter wraps that shared adapter in a new
 * GroupApiAdapter on each read.
 */
package com.server.auditor.ssh.client.app

import android.content.Context
import com.server.auditor.ssh.client.database.DBHelper
import com.server.auditor.ssh.client.database.adapters.GroupApiAdapter
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter

class SAFactory private constructor() {
    private var ctx: Context? = null
    private lateinit var db: GroupDBAdapter

    /** Opened lazily; reopened when the Application (context) changes. */
    val groupDBAdapter: GroupDBAdapter
        @Synchronized get() {
            val c = App.getInstance().getContext()
            // Identity check; the first call, with ctx still null, always builds the adapter.
            if (c !== ctx) {
                ctx = c
                db = GroupDBAdapter(DBHelper(c))
            }
            return db
        }

    val groupApiAdapter get() = GroupApiAdapter(groupDBAdapter)

    companion object {
        private val instance = SAFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
