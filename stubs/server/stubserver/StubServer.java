// Stand-in server for tests and the example (the real servers can't be had): a game's user server
// (user.<host>, kept in memory) and the event logger's servers (etl[-dev].<host>, mone[-dev].<host>),
// over HTTPS on 127.0.0.1. It speaks what the two SDKs send and read.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vellatia.sdk.core.JsonUtils;
import com.vellatia.sdk.tk_logger_sdk.util.AesGcmCipher;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    // the user service's body key, as the client code has it
    static final String KEY = "REPLACE_WITH_KEY";
    static final Pattern ACCOUNT_PATH = Pattern.compile("/user-api/v2/user/(?:login/)?([^/]+)");
    static final Pattern USER_PATH = Pattern.compile("/user-api/user/([^/]+)/(.+)");

    final HttpsServer server;
    public final int port;
    /** Logger uploads, decrypted, per "<host label>/<path>", e.g. "etl/v7/event". */
    final Map<String, List<JSONObject>> received = new HashMap<>();
    public final Map<String, JSONObject> users = new HashMap<>();
    final Map<String, String> snsLinks = new HashMap<>();
    final Map<String, JSONObject> archives = new HashMap<>();
    final Map<String, JSONObject> uploads = new HashMap<>();
    final Map<String, Map<String, JSONObject>> mails = new HashMap<>();
    int nextId = 1;

    public StubServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What arrived at a logger path so far, e.g. received("etl/v7/event"). */
    public synchronized List<JSONObject> received(String key) {
        return new ArrayList<>(received.getOrDefault(key, new ArrayList<>()));
    }

    /** The archive held for a user, as {summary, content}, or null. */
    public synchronized JSONObject archiveOf(String userId) throws Exception {
        JSONObject archive = archives.get(userId);
        if (archive == null) {
            return null;
        }
        String url = archive.getString("archive_url");
        String content = uploads.get(url.substring(url.lastIndexOf('/') + 1)).getString("content");
        return new JSONObject().put("summary", archive.getString("summary")).put("content", content);
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
        String label = host.substring(0, host.indexOf('.'));
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (label.startsWith("etl") || label.startsWith("mone")) {
            JSONObject sent = new JSONObject(AesGcmCipher.decrypt(new JSONObject(body).getString("data")));
            received.computeIfAbsent(label + path, k -> new ArrayList<>()).add(sent);
            String answer = "{}";
            if (path.equals("/v8/get_config")) {
                JSONObject settings = new JSONObject().put("settings", new JSONObject(read("settings.json")));
                answer = new JSONObject().put("data", AesGcmCipher.encrypt(settings.toString())).toString();
            }
            reply(ex, 200, answer);
            return;
        }
        if (path.startsWith("/upload/")) {
            uploads.get(path.substring(8)).put("content", body);
            reply(ex, 200, "");
            return;
        }
        if (path.startsWith("/archive/")) {
            reply(ex, 200, uploads.get(path.substring(9)).getString("content"));
            return;
        }
        JSONObject in = body.isEmpty() ? new JSONObject()
                : new JSONObject(JsonUtils.decryptAes(new JSONObject(body).getString("data"), KEY));
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/user-api/v2/user/sign-in")) {
            String id = "u" + nextId++;
            users.put(id, merge(new JSONObject().put("user_id", id), in));
            mails.put(id, operatorMails());
            answer(ex, 200, "OK", account(id));
            return;
        }
        Matcher v2 = ACCOUNT_PATH.matcher(path);
        if (v2.matches()) {
            String id = v2.group(1);
            if (!users.containsKey(id)) {
                answer(ex, 20000, "user not found", new JSONObject());
                return;
            }
            merge(users.get(id), in);
            answer(ex, 200, "OK", account(id));
            return;
        }
        Matcher m = USER_PATH.matcher(path);
        if (!m.matches() || !users.containsKey(m.group(1))) {
            answer(ex, 20000, "user not found", new JSONObject());
            return;
        }
        String id = m.group(1);
        String sns = in.optString("type") + ":" + in.optString("sns_id");
        switch (m.group(2)) {
            case "sdk/sns": {
                String owner = snsLinks.putIfAbsent(sns, id);
                if (owner == null || owner.equals(id)) {
                    answer(ex, 200, "OK", new JSONObject());
                } else {
                    // an owner with no archive gets none in the answer
                    answer(ex, 20201, "account has been linked", account(owner).putOpt("archive", archives.get(owner)));
                }
                return;
            }
            case "sdk/sns-archive": {
                String owner = snsLinks.get(sns);
                if (owner == null) {
                    answer(ex, 20100, "account not linked", new JSONObject());
                } else if (!archives.containsKey(owner)) {
                    answer(ex, 40404, "no archive", new JSONObject());
                } else {
                    answer(ex, 200, "OK", archives.get(owner));
                }
                return;
            }
            case "sdk/archive": {
                if (ex.getRequestMethod().equals("GET")) {
                    if (archives.containsKey(id)) {
                        answer(ex, 200, "OK", archives.get(id));
                    } else {
                        answer(ex, 40404, "no archive", new JSONObject());
                    }
                    return;
                }
                String archiveId = "a" + nextId++;
                uploads.put(archiveId, new JSONObject().put("user", id).put("summary", in.getString("summary")));
                answer(ex, 200, "OK", new JSONObject().put("upload_url", base + "/upload/" + archiveId).put("archive_id", archiveId));
                return;
            }
            case "sdk/archive_status": {
                String archiveId = in.optString("archive_id");
                JSONObject upload = uploads.get(archiveId);
                if (upload == null || !upload.has("content") || !upload.getString("user").equals(id)) {
                    answer(ex, 40405, "archive content not uploaded", new JSONObject());
                    return;
                }
                archives.put(id, new JSONObject().put("summary", upload.getString("summary")).put("archive_url", base + "/archive/" + archiveId));
                answer(ex, 200, "OK", new JSONObject());
                return;
            }
            case "inbox": {
                long after = Long.parseLong(ex.getRequestURI().getQuery().replace("latest_received_time=", ""));
                JSONArray list = new JSONArray();
                for (JSONObject mail : mails.get(id).values()) {
                    if (mail.getLong("received_time") > after) {
                        list.put(mail);
                    }
                }
                answer(ex, 200, "OK", new JSONObject().put("mails", list));
                return;
            }
            case "mail": {
                JSONObject mail = mails.get(id).get(in.optString("mail_id"));
                if (mail == null) {
                    answer(ex, 70001, "mail not exist", new JSONObject());
                    return;
                }
                mail.put("status", in.opt("status"));
                answer(ex, 200, "OK", mail);
                return;
            }
            case "reward/claim": {
                JSONObject mail = mails.get(id).get(in.optString("mail_id"));
                if (mail == null) {
                    answer(ex, 70012, "reward mail not exist", new JSONObject());
                } else if (mail.optBoolean("claimed")) {
                    answer(ex, 70011, "reward claimed", new JSONObject());
                } else {
                    answer(ex, 200, "OK", mail.put("claimed", true));
                }
                return;
            }
            default:
                reply(ex, 404, "");
        }
    }

    JSONObject account(String id) throws Exception {
        JSONObject config = new JSONObject().put("user_count", users.size());
        return new JSONObject().put("user", new JSONObject(users.get(id).toString())).put("remote_config", config);
    }

    static JSONObject merge(JSONObject into, JSONObject from) throws Exception {
        for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("user_id")) {
                into.put(key, from.get(key));
            }
        }
        return into;
    }

    static Map<String, JSONObject> operatorMails() throws Exception {
        Map<String, JSONObject> result = new HashMap<>();
        JSONArray list = new JSONArray(read("mails.json"));
        for (int i = 0; i < list.length(); i++) {
            result.put(list.getJSONObject(i).getString("mail_id"), list.getJSONObject(i));
        }
        return result;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs", "server", name)), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange ex, int code, String message, JSONObject data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        String sealed = Base64.getEncoder().encodeToString(cipher.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        reply(ex, 200, new JSONObject().put("code", code).put("message", message).put("data", sealed).toString());
    }

    static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
