/*
 * Every public call builds a JSON body and passes it to request, which posts it from one
 * background thread. On the main thread, deliver then builds a Bundle tagged with the call's
 * action name and hands it, with the HTTP code, to every listener. One single-thread executor runs
 * requests and key derivation strictly in submission order. A successful login stores its model in
 * account and its email in settings, and putSettingsFirstly and updateSubscription reuse them.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.crypto.KeyGenerationListener;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserAuthModel;
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Client of the account server: one HTTP POST with a JSON body per call, sent off the main
 * thread; the answer reaches every listener on the main thread.
 */
public class SyncServiceHelper {
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089";

    /**
     * Copy-on-write, so a listener may remove itself inside its callback while deliver iterates.
     */
    private final List<SyncCallbackResultReceiver> listeners = new CopyOnWriteArrayList<>();
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sync");
        t.setDaemon(true);
        return t;
    });
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Volatile: written on the calling thread, read on the sync thread when each request starts.
     */
    private volatile String serverUrl = DEFAULT_SERVER_URL;
    // Credentials of the last successful login, sent with the settings
    private UserAuthModel account;

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public void addListener(SyncCallbackResultReceiver listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncCallbackResultReceiver listener) {
        listeners.remove(listener);
    }

    public void checkUserName(String email) {
        // bundle_result carries the free flag; if the answer lacks it, deliver catches the failure
        // and reports code 0.
        request("/check_email", emailBody(email), "action_check_username",
                (r, b) -> b.putBoolean("bundle_result", r.get("free").getAsBoolean()));
    }

    public void registration(User user) {
        request("/register", gson.toJsonTree(user), "action_registration", null);
    }

    public void registrationForTrial(User user, boolean isTrialActivated) {
        JsonObject body = gson.toJsonTree(user).getAsJsonObject();
        body.addProperty("trialActivated", isTrialActivated);
        request("/register_trial", body, "action_registration_for_trial", null);
    }

    public void startExperimentalLogin(UserAuthModel model) {
        // Runs on the main thread before listeners are told, so account and account_email are
        // already set when a listener sees 2xx; the salt goes to bundle_salt for generateKeys.
        request("/login", gson.toJsonTree(model), "action_login", (r, b) -> {
            account = model;
            App.getInstance().getSettings().edit()
                    .putString("account_email", model.getUsername()).apply();
            b.putString("bundle_salt", r.get("salt").getAsString());
        });
    }

    public void startTeamMembershipChecking(UserAuthModel model) {
        request("/team", gson.toJsonTree(model), "action_check_team_membership", (r, b) -> {
            b.putBoolean("bundle_is_team_member", r.get("isTeamMember").getAsBoolean());
            // The unsynced group count is read from the local table while the answer is delivered.
            b.putInt("bundle_unsynced_data_count",
                    SAFactory.getInstance().getGroupDBAdapter().getUnsyncedCount());
        });
    }

    public void resetPassword(String email) {
        request("/reset_password", emailBody(email), "action_reset_password", null);
    }

    public void putSettingsFirstly(SASettings settings) {
        // With no earlier login the body holds only settings. Otherwise it also carries the last
        // login's username, hashed password and any tokens set.
        JsonObject body = account == null ? new JsonObject() : gson.toJsonTree(account).getAsJsonObject();
        body.add("settings", gson.toJsonTree(settings));
        request("/settings", body, "action_put_settings", null);
    }

    // for the account of the last login; the stored purchase is dropped once the server takes it
    public void updateSubscription(Activity activity, String purchaseToken, String sku) {
        JsonObject body = emailBody(App.getInstance().getSettings().getString("account_email", null));
        body.addProperty("token", purchaseToken);
        body.addProperty("sku", sku);
        // Only a 2xx answer removes the stored purchase keys; other answers leave them in place.
        request("/subscription", body, "action_update_subscription", (r, b) ->
                App.getInstance().getSettings().edit()
                        .remove("sa_pro_purchase_tooken")
                        .remove("sa_pro_subscription_sku").apply());
    }

    public void generateKeys(KeyGenerationListener listener, KeyGenerationListener.Callback callback,
                             Bundle args, String username, String password) {
        // Read on the caller thread from the login answer's bundle before the work is queued.
        String salt = args == null ? null : args.getString("bundle_salt");
        executor.execute(() -> {
            try {
                if (salt == null || password == null) {
                    throw new IllegalArgumentException("the login result has no salt");
                }
                // PBKDF2 with 1000 iterations over the plain password and the salt's UTF-8 bytes;
                // 256 bits make 32 bytes, which encode to 44 Base64 characters.
                PBEKeySpec spec = new PBEKeySpec(password.toCharArray(),
                        salt.getBytes(StandardCharsets.UTF_8), 1000, 256);
                byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                        .generateSecret(spec).getEncoded();
                String encoded = Base64.encodeToString(key, Base64.NO_WRAP);
                // Storing the key and the success call both happen on the main thread, so the key
                // is saved when onKeysGenerated runs.
                handler.post(() -> {
                    App.getInstance().getSettings().edit().putString("encryption_key", encoded).apply();
                    listener.onKeysGenerated();
                });
            } catch (Exception e) {
                handler.post(() -> callback.onError("Key generation failed: " + e.getMessage()));
            }
        });
    }

    private static JsonObject emailBody(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        return body;
    }

    private void request(String path, JsonElement body, String action,
                         BiConsumer<JsonObject, Bundle> onSuccess) {
        // Serialised on the caller thread, so later changes to the passed objects do not alter
        // what is sent.
        String json = gson.toJson(body);
        executor.execute(() -> {
            // Code 0 means no HTTP answer arrived, and listeners receive it as such.
            int code = 0;
            String text = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + path).openConnection();
                c.setConnectTimeout(10000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("X-Client-Version", String.valueOf(versionCode()));
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                code = c.getResponseCode();
                // Codes of 400 and above carry their body on the error stream, which may be null.
                text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            } catch (IOException e) {
                // A connect timeout after 10 seconds, and every other I/O failure, ends here as
                // code 0.
                code = 0;
                text = "Cannot reach the server: " + e.getMessage();
            }
            int c = code;
            String t = text;
            handler.post(() -> deliver(action, c, t, onSuccess));
        });
    }

    private void deliver(String action, int code, String text,
                         BiConsumer<JsonObject, Bundle> onSuccess) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_action", action);
        // Outcomes: 0 sends only a message. A code outside 200 to 299 sends the raw body and a
        // message. A 2xx runs onSuccess if one is given.
        if (code == 0) {
            // no answer: no error body, so error models parse to null
            bundle.putString("bundle_result_message", text);
        } else if (code < 200 || code >= 300) {
            bundle.putString("bundle_error_body", text);
            // For example, a 401 with body {"detail":"Bad password"} gives bundle_error_body with
            // that JSON and the message Bad password.
            bundle.putString("bundle_result_message", message(text));
        } else if (onSuccess != null) {
            try {
                // An empty body, non-object JSON or missing field is logged and turned into code
                // 0, so a 2xx always arrives with its handler's fields.
                onSuccess.accept(JsonParser.parseString(text).getAsJsonObject(), bundle);
            } catch (RuntimeException e) {
                Crashlytics.logException(e);
                code = 0;
                bundle.putString("bundle_result_message", "Unexpected server answer");
            }
        }
        for (SyncCallbackResultReceiver listener : listeners) {
            listener.onServiceCallback(code, bundle);
        }
    }

    // the "detail" text of an error body, else the body itself
    private static String message(String body) {
        try {
            // A body that is not a JSON object, has no detail, or whose detail cannot be read as a
            // string falls back to the raw text.
            JsonElement detail = JsonParser.parseString(body).getAsJsonObject().get("detail");
            if (detail != null) {
                return detail.getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        return body;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns at least one byte until the end, where -1 stops the loop; the text is
        // decoded as UTF-8.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static int versionCode() {
        try {
            Context context = App.getInstance().getContext();
            // Any failure, App not yet initialised included, gives 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
