/*
 * Captures at construction the sync identities switch, stored under the key named by a string
 * resource; Gson sends it as syncIdentities inside the settings body.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.app.Activity;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;

/** The account settings pushed to the server after registration. */
public class SASettings {
    private final boolean syncIdentities;

    public SASettings(Activity activity) {
        syncIdentities = App.getInstance().getSettings()
                .getBoolean(activity.getString(R.string.settings_key_sync_identities), false);
    }
}
