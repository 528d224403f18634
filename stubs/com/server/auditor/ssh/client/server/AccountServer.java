// A small working replacement for the account server, which can't be had here: an in-memory
// HTTP server that keeps accounts and computes every answer from them.
package com.server.auditor.ssh.client.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AccountServer {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Account {
        String hash, salt, twoFactorCode, settings, subscription;
        boolean teamMember, blocked, trial;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final int minVersion;
    private final HttpServer server;

    /** Starts serving on 127.0.0.1:port (0 = any free port). */
    public AccountServer(int port, int minVersion) throws IOException {
        this.minVersion = minVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        AccountServer s = new AccountServer(num(args.length > 0 ? args[0] : null, 8089),
                num(args.length > 1 ? args[1] : null, 1));
        System.out.println("Account server on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String email, String passwordHash, boolean teamMember,
                                        String twoFactorCode, boolean blocked) {
        Account a = put(key(email), passwordHash);
        a.teamMember = teamMember;
        a.twoFactorCode = twoFactorCode;
        a.blocked = blocked;
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(key(email));
    }

    public synchronized boolean isTrial(String email) {
        Account a = accounts.get(key(email));
        return a != null && a.trial;
    }

    /** The settings JSON last pushed for the account, or null. */
    public synchronized String getSettings(String email) {
        Account a = accounts.get(key(email));
        return a == null ? null : a.settings;
    }

    /** "token sku" of the account's subscription, or null. */
    public synchronized String getSubscription(String email) {
        Account a = accounts.get(key(email));
        return a == null ? null : a.subscription;
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject out = new JsonObject();
        int code;
        try (InputStreamReader in = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
            code = answer(ex.getRequestURI().getPath(),
                    num(ex.getRequestHeaders().getFirst("X-Client-Version"), 0),
                    JsonParser.parseReader(in).getAsJsonObject(), out);
        } catch (RuntimeException e) {
            code = error(out, 400, "Malformed request.");
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized int answer(String path, int version, JsonObject in, JsonObject out) {
        // the email check is the only call an outdated client may still make
        if (version < minVersion && !path.equals("/check_email")) {
            out.addProperty("minimalVersion", minVersion);
            return error(out, 490, "Client version " + version + " is below the minimum " + minVersion + ".");
        }
        String email = key(str(in, in.has("username") ? "username" : "email"));
        Account a = email == null ? null : accounts.get(email);
        if ((path.startsWith("/check") || path.startsWith("/register"))
                && !EMAIL.matcher(String.valueOf(email)).matches()) {
            return error(out, 400, "Enter a valid email address.");
        }
        switch (path) {
            case "/check_email":
                out.addProperty("free", a == null);
                return 200;
            case "/register":
            case "/register_trial":
                if (a != null) {
                    return error(out, 400, "This email is already used.");
                }
                String password = str(in, "password");
                if (password == null || password.isEmpty() || !password.equals(str(in, "passwordConfirm"))) {
                    return error(out, 400, "The password is empty or the passwords do not match.");
                }
                a = put(email, password);
                a.trial = path.equals("/register_trial") && in.get("trialActivated").getAsBoolean();
                String token = str(in, "purchaseToken");
                if (token != null && !token.isEmpty()) {
                    a.subscription = token + " " + str(in, "sku");
                }
                out.addProperty("email", email);
                return 201;
            case "/login":
            case "/team":
            case "/settings":
                int code = authenticate(a, in, out);
                if (code != 200) {
                    return code;
                }
                if (path.equals("/login")) {
                    out.addProperty("salt", a.salt);
                } else if (path.equals("/team")) {
                    out.addProperty("isTeamMember", a.teamMember);
                } else {
                    a.settings = String.valueOf(in.get("settings"));
                }
                return 200;
            case "/reset_password":
                if (a == null) {
                    return error(out, 404, "No account with this email.");
                }
                out.addProperty("detail", "Password reset instructions were sent to " + email + ".");
                return 201;
            case "/subscription":
                if (a == null) {
                    return error(out, 404, "No account with this email.");
                }
                a.subscription = str(in, "token") + " " + str(in, "sku");
                return 200;
            default:
                return error(out, 404, "Not found.");
        }
    }

    private static int authenticate(Account a, JsonObject in, JsonObject out) {
        if (a == null || !a.hash.equals(str(in, "password"))) {
            return error(out, 401, "Incorrect email or password.");
        }
        if (a.blocked) {
            out.addProperty("authBlocked", true);
            return error(out, 403, "This account is blocked.");
        }
        if (a.twoFactorCode != null) {
            String code = str(in, "authyToken");
            if (code == null || code.isEmpty()) {
                out.addProperty("authyCodeRequired", true);
                return error(out, 487, "A two-factor code is required.");
            }
            if (!a.twoFactorCode.equals(code)) {
                out.addProperty("authyCode", true);
                out.addProperty("authyError", "The two-factor code is wrong.");
                return error(out, 487, "The two-factor code is wrong.");
            }
        }
        return 200;
    }

    private Account put(String email, String hash) {
        Account a = new Account();
        a.hash = hash;
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        a.salt = Base64.getEncoder().encodeToString(salt);
        accounts.put(email, a);
        return a;
    }

    private static int error(JsonObject out, int code, String detail) {
        out.addProperty("detail", detail);
        return code;
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String key(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ROOT);
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
