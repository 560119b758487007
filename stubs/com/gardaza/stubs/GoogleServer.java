/* Stand-in for the Google Tasks v1 and Google Calendar v3 servers (they cannot be had in a test): a small
 * REST server that keeps task lists, tasks, the calendar list and events as the JSON it is sent, answers
 * list calls (updatedMin, showDeleted, pageToken) and the multipart/mixed batch requests of the client
 * library. Tests start it on 127.0.0.1 and point the clients' root URL at it through the system property
 * GoogleAuth.PROP_ROOT_URL. */
package com.gardaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class GoogleServer {

    /** "lists", "tasks:<list id>", "calendars", "events:<calendar id>": id -> item */
    public final Map<String, Map<String, JSONObject>> items = new HashMap<>();
    HttpServer mServer;
    long mLastUpdate;

    public String start() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized Map<String, JSONObject> items(String collection) {
        return items.computeIfAbsent(collection, c -> new LinkedHashMap<>());
    }

    static String rfc3339(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static long parse(String rfc3339) {
        return com.google.api.client.util.DateTime.parseRfc3339(rfc3339).getValue();
    }

    /** Stores an item as if made by another client; returns its id */
    public synchronized String put(String collection, JSONObject item) throws Exception {
        if (!item.has("id"))
            item.put("id", UUID.randomUUID().toString().replace("-", ""));
        // updates made within one millisecond still order
        mLastUpdate = Math.max(mLastUpdate + 1, System.currentTimeMillis());
        item.put("updated", rfc3339(mLastUpdate));
        item.put("etag", "\"" + mLastUpdate + "\"");
        items(collection).put(item.getString("id"), item);
        return item.getString("id");
    }

    void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] out;
            int status;
            if (type != null && type.startsWith("multipart/mixed")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                String batchBoundary = "batch_" + UUID.randomUUID();
                StringBuilder answer = new StringBuilder();
                for (String part : body.toString("UTF-8").split("--" + boundary)) {
                    int request = part.indexOf("\r\n\r\n");
                    if (request < 0)
                        continue;
                    String http = part.substring(request + 4);
                    String[] lines = http.split("\r\n", -1);
                    String[] first = lines[0].split(" ");
                    int content = http.indexOf("\r\n\r\n");
                    String json = content < 0 ? "" : http.substring(content + 4).trim();
                    Object[] r = answer(first[0], URI.create(first[1]), json, http.contains("uthorization: Bearer "));
                    String text = r[1] == null ? "" : r[1].toString();
                    answer.append("--").append(batchBoundary).append("\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ")
                            .append(r[0]).append(" OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: ")
                            .append(text.getBytes("UTF-8").length).append("\r\n\r\n").append(text).append("\r\n");
                }
                answer.append("--").append(batchBoundary).append("--\r\n");
                ex.getResponseHeaders().add("Content-Type", "multipart/mixed; boundary=" + batchBoundary);
                out = answer.toString().getBytes("UTF-8");
                status = 200;
            } else {
                Object[] r = answer(ex.getRequestMethod(), ex.getRequestURI(), body.toString("UTF-8"),
                        ex.getRequestHeaders().getFirst("Authorization") != null);
                status = (Integer) r[0];
                out = r[1] == null ? new byte[0] : r[1].toString().getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            }
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0)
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

    static Object[] error(int code, String message) throws Exception {
        return new Object[] { code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)) };
    }

    static Map<String, String> query(URI uri) throws Exception {
        return ToodledoServer.params(uri.getRawQuery(), new HashMap<>());
    }

    /** Answers one request: {status, body or null} */
    synchronized Object[] answer(String method, URI uri, String body, boolean signedIn) throws Exception {
        // Any Authorization header, or any batch part carrying "Bearer ", counts as signed in, and
        // the token is never checked. Google answers 401 to a token that is not valid.
        if (!signedIn)
            return error(401, "Login Required");
        String path = uri.getPath().replaceFirst("^/(tasks/v1|calendar/v3)/", "");
        String[] p = path.split("/");
        for (int i = 0; i < p.length; i++)
            p[i] = java.net.URLDecoder.decode(p[i], "UTF-8");
        String collection, id = null;
        boolean move = false;
        if (path.startsWith("users/@me/lists")) {
            collection = "lists";
            id = p.length > 3 ? p[3] : null;
            if ("@default".equals(id) && !items("lists").isEmpty())
                id = items("lists").keySet().iterator().next();
        } else if (path.startsWith("lists/")) {
            String list = p[1];
            if ("@default".equals(list) && !items("lists").isEmpty())
                list = items("lists").keySet().iterator().next();
            collection = "tasks:" + list;
            id = p.length > 3 ? p[3] : null;
            move = p.length > 4 && p[4].equals("move");
        } else if (path.startsWith("users/me/calendarList")) {
            collection = "calendars";
            id = p.length > 3 ? p[3] : null;
        } else if (path.startsWith("calendars/") && p.length > 2 && p[2].equals("events")) {
            collection = "events:" + p[1];
            id = p.length > 3 ? p[3] : null;
        } else
            return error(404, "Not Found");
        Map<String, JSONObject> stored = items(collection);
        Map<String, String> q = query(uri);
        if (id == null && method.equals("GET")) {
            long updatedMin = q.containsKey("updatedMin") ? parse(q.get("updatedMin")) : Long.MIN_VALUE;
            boolean showDeleted = "true".equals(q.get("showDeleted"));
            // Lists never page: maxResults and pageToken are ignored and no nextPageToken is sent.
            // Filters other than updatedMin and showDeleted, such as showCompleted, showHidden or
            // timeMin, are ignored too.
            JSONArray list = new JSONArray();
            for (JSONObject item : stored.values())
                if (parse(item.getString("updated")) >= updatedMin && (showDeleted || !isDeleted(item)))
                    list.put(item);
            return new Object[] { 200, new JSONObject().put("items", list) };
        }
        if (id == null && method.equals("POST"))
            return created(collection, new JSONObject(body), q);
        JSONObject item = stored.get(id);
        if (item == null || isDeleted(item) && !method.equals("GET"))
            return error(404, "Not Found");
        switch (method) {
            case "GET":
                return new Object[] { 200, item };
            case "DELETE":
                if (collection.startsWith("events:"))
                    item.put("status", "cancelled");
                else
                    item.put("deleted", true);
                put(collection, item);
                return new Object[] { 204, null };
            case "PUT":
                JSONObject replaced = new JSONObject(body);
                replaced.put("id", id);
                put(collection, replaced);
                return new Object[] { 200, replaced };
            default: // PATCH, and POST .../move
                // A move sets only the parent. The previous parameter is ignored and no position
                // is kept, unlike the Tasks API, which orders tasks by position.
                JSONObject changes = move ? new JSONObject().put("parent", q.containsKey("parent") ? q.get("parent") : JSONObject.NULL)
                        : new JSONObject(body);
                for (java.util.Iterator<String> k = changes.keys(); k.hasNext();) {
                    String key = k.next();
                    item.put(key, changes.get(key));
                }
                put(collection, item);
                return new Object[] { 200, item };
        }
    }

    Object[] created(String collection, JSONObject item, Map<String, String> q) throws Exception {
        item.remove("id");
        // On insert only parent is taken from the query, and previous is ignored as it is on move.
        if (q.containsKey("parent"))
            item.put("parent", q.get("parent"));
        put(collection, item);
        if (collection.startsWith("events:") && !item.has("status"))
            item.put("status", "confirmed");
        return new Object[] { 200, item };
    }

    static boolean isDeleted(JSONObject item) {
        return item.optBoolean("deleted") || "cancelled".equals(item.optString("status"))
                && !item.has("recurringEventId");
    }
}
