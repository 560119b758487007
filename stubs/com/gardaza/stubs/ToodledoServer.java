/* Stand-in for the Toodledo API v3 endpoints the app calls (account authorize/token/get, folders, contexts,
 * tasks, notes): the service cannot be had in a test, so this small server keeps what it is sent in memory
 * and answers in the JSON shapes and error bodies the app parses. Tests start it on 127.0.0.1 and point the
 * app at it through the system property ToodledoURL.PROP_BASE_URL. */
package com.gardaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ToodledoServer {

    public final String email;
    /** folders, contexts, tasks, notes: id -> item as last sent (with "modified" in seconds) */
    public final Map<String, Map<String, JSONObject>> items = new HashMap<>();
    /** tasks, notes: id -> time of deletion (seconds) */
    public final Map<String, Map<String, Long>> deleted = new HashMap<>();
    final Map<String, Long> mLastEdit = new HashMap<>();
    final Set<String> mCodes = new HashSet<>(), mAccess = new HashSet<>(), mRefresh = new HashSet<>();
    public int tokenRequests;
    /** a Pro subscription (subtasks) */
    public boolean pro;
    HttpServer mServer;
    int mNextId = 1;

    public ToodledoServer(String email) {
        this.email = email;
    }

    public String start() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/3/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The access tokens handed out so far stop being accepted (as when they expire) */
    public synchronized void expireTokens() {
        mAccess.clear();
    }

    public synchronized Map<String, JSONObject> items(String type) {
        return items.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /** Stores an item as if made on the server by another client; returns its id */
    public synchronized String put(String type, JSONObject item) throws Exception {
        String id = item.optString("id", null);
        if (id == null)
            item.put("id", id = String.valueOf(mNextId++));
        item.put("modified", now());
        items(type).put(id, item);
        mLastEdit.put(type, now());
        return id;
    }

    public synchronized void remove(String type, String id) {
        if (items(type).remove(id) != null) {
            deleted.computeIfAbsent(type, t -> new HashMap<>()).put(id, now());
            mLastEdit.put("del" + type, now());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Map<String, String> params(String query, Map<String, String> out) throws Exception {
        if (query != null && query.length() > 0)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return out;
    }

    void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            Map<String, String> p = params(ex.getRequestURI().getRawQuery(), new HashMap<>());
            params(body.toString("UTF-8"), p);
            String path = ex.getRequestURI().getPath().replaceFirst("^/3/", "");
            if (path.equals("account/authorize.php")) {
                String code;
                synchronized (this) {
                    mCodes.add(code = "code" + mNextId++);
                }
                ex.getResponseHeaders().add("Location", "http://redirect.example/authorize?code=" + code + "&state=" + p.get("state"));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            Object answer = answer(path, p, ex.getRequestHeaders().getFirst("Authorization"));
            byte[] out = answer.toString().getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static JSONObject error(int code, String desc) throws Exception {
        return new JSONObject().put("errorCode", code).put("errorDesc", desc);
    }

    synchronized Object answer(String path, Map<String, String> p, String auth) throws Exception {
        if (path.equals("account/token.php")) {
            tokenRequests++;
            if (auth == null || !auth.startsWith("Basic "))
                return error(1, "No client credentials");
            boolean ok = "authorization_code".equals(p.get("grant_type")) ? mCodes.remove(p.get("code"))
                    : "refresh_token".equals(p.get("grant_type")) && mRefresh.remove(p.get("refresh_token"));
            if (!ok)
                return error(102, "Invalid code or refresh token");
            String n = String.valueOf(mNextId++);
            mAccess.add("access" + n);
            mRefresh.add("refresh" + n);
            return new JSONObject().put("access_token", "access" + n).put("refresh_token", "refresh" + n)
                    .put("expires_in", 7200).put("token_type", "Bearer");
        }
        if (!mAccess.contains(p.get("access_token")))
            return error(2, "Unauthorized");
        String[] parts = path.replace(".php", "").split("/");
        String type = parts[0], op = parts.length > 1 ? parts[1] : "";
        if (type.equals("account") && op.equals("get"))
            return new JSONObject().put("userid", "u1").put("email", email).put("pro", pro ? 1 : 0).put("timezone", 0)
                    .put("lastedit_task", last("tasks")).put("lastdelete_task", last("deltasks"))
                    .put("lastedit_note", last("notes")).put("lastdelete_note", last("delnotes"))
                    .put("lastedit_folder", last("folders")).put("lastedit_context", last("contexts"));
        if (!items.containsKey(type) && !type.matches("folders|contexts|tasks|notes"))
            return error(4, "Unknown method");
        Map<String, JSONObject> stored = items(type);
        JSONArray result = new JSONArray();
        if (type.equals("folders") || type.equals("contexts")) {
            switch (op) {
                case "get":
                    for (JSONObject o : stored.values())
                        result.put(o);
                    return result;
                case "delete":
                    if (!stored.containsKey(p.get("id")))
                        return error(8, "Invalid id");
                    remove(type, p.get("id"));
                    mLastEdit.put(type, now());
                    return new JSONObject().put("deleted", p.get("id"));
                default:
                    JSONObject item = "edit".equals(op) ? stored.get(p.get("id")) : new JSONObject();
                    if (item == null)
                        return error(8, "Invalid id");
                    for (Map.Entry<String, String> e : p.entrySet())
                        if (!e.getKey().equals("access_token"))
                            item.put(e.getKey(), e.getValue());
                    put(type, item);
                    return result.put(item);
            }
        }
        String listParam = type.equals("tasks") ? "tasks" : "notes";
        switch (op) {
            case "get": {
                long after = Long.parseLong(p.getOrDefault("after", "0"));
                ArrayList<JSONObject> found = new ArrayList<>();
                for (JSONObject o : stored.values())
                    if (o.getLong("modified") > after && !("0".equals(p.get("comp")) && o.optLong("completed", 0) > 0))
                        found.add(o);
                int start = Integer.parseInt(p.getOrDefault("start", "0"));
                int num = Integer.parseInt(p.getOrDefault("num", "1000"));
                int end = Math.min(found.size(), start + num);
                result.put(new JSONObject().put("num", Math.max(0, end - start)).put("total", found.size()));
                for (int i = start; i < end; i++) {
                    // every field asked for is answered, empty when never set
                    JSONObject item = new JSONObject(found.get(i).toString());
                    for (String f : (p.getOrDefault("fields", "") + ",completed").split(","))
                        if (f.length() > 0 && !item.has(f))
                            item.put(f, f.matches("tag|repeat|note|meta") ? "" : "0");
                    result.put(item);
                }
                return result;
            }
            case "deleted": {
                long after = Long.parseLong(p.getOrDefault("after", "0"));
                Map<String, Long> gone = deleted.getOrDefault(type, new HashMap<>());
                JSONArray ids = new JSONArray();
                for (Map.Entry<String, Long> e : gone.entrySet())
                    if (e.getValue() > after)
                        ids.put(new JSONObject().put("id", e.getKey()).put("stamp", e.getValue()));
                result.put(new JSONObject().put("num", ids.length()));
                for (int i = 0; i < ids.length(); i++)
                    result.put(ids.get(i));
                return result;
            }
            case "delete": {
                JSONArray ids = new JSONArray(p.get(listParam));
                for (int i = 0; i < ids.length(); i++) {
                    String id = ids.getString(i);
                    if (stored.containsKey(id)) {
                        remove(type, id);
                        result.put(new JSONObject().put("id", id));
                    } else
                        result.put(error(8, "Invalid id"));
                }
                return result;
            }
            default: {
                JSONArray sent = new JSONArray(p.get(listParam));
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject item = sent.getJSONObject(i);
                    if ("edit".equals(op)) {
                        JSONObject old = stored.get(item.optString("id"));
                        if (old == null) {
                            result.put(error(8, "Invalid id"));
                            continue;
                        }
                        for (java.util.Iterator<String> k = item.keys(); k.hasNext();) {
                            String key = k.next();
                            old.put(key, item.get(key));
                        }
                        item = old;
                    } else
                        item.remove("id");
                    put(type, item);
                    result.put(item);
                }
                return result;
            }
        }
    }

    long last(String key) {
        return mLastEdit.getOrDefault(key, 0L);
    }
}
