/*
 * Stands in for the app's backend (the guide API at Api.base and its resource host), which cannot
 * be had: a small working server over the files of a data folder (default stubs/data), JDK only.
 *
 *   java stubs/server/stubserver/StubServer.java <port> [dataDir]
 *   then run the app with -Dapi.base=http://127.0.0.1:<port>/
 * From tests: StubServer s = StubServer.start(0, dataDir); ... s.getBaseUrl() ... s.stop();
 *
 * It answers the POST requests of Api (form-urlencoded bodies, gzip JSON replies, 400 + "error" for
 * a bad request) and serves the data folder's files as plain GETs (covers, images, frames, pins).
 * The data files are read again on every request, so a test may edit a copy of the folder.
 *   dispatch.json       languages and guides (names, descriptions, cover); version, md5, sizes,
 *                       cover w/h/size and pathToResources are worked out from the guide's files
 *   i18n.json           {"timestamp", "localizations": {locale: {key: text}}} (UI strings)
 *   guides/<id>/guide.json  the guide's content: "version" (its current version), records
 *                       (tags, objects, routes, events, images, each with "modified"), "likes"
 *                       (starting counters), "elements" ({locale: {key: text}}) and the parts
 *                       sent whole (tag_types, mapRegions, dynamicViews, frames, frameTypes);
 *                       paths in it ("/images/1001.png") are relative to pathToResources.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StubServer {

    /**
     * The record kinds, each a list in guide.json whose entries carry "id" and "modified";
     * guideVersion and dynamicContent walk them in this order.
     */
    private static final String[] RECORDS = {"tags", "objects", "routes", "events", "images"};
    /**
     * Matches a whole form key such as "likes[object_id][101]": group 1 is the kind, group 2 the
     * id; a key with extra text around it does not match.
     */
    private static final Pattern LIKE_PARAM = Pattern.compile("likes\\[(object_id|event_id|route_id)\\]\\[(\\d+)\\]");

    /** Push tokens per guide id as sent ("*" included). */
    private final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();
    /** kv/set payloads (as received) per email + " " + guide id. */
    private final Map<String, String> kv = new ConcurrentHashMap<>();
    /** Like counters per guide id: "object_id:101" -> {counter, modified}; started from guide.json "likes". */
    private final Map<Integer, Map<String, long[]>> likes = new ConcurrentHashMap<>();

    private final File dataDir;
    private final HttpServer server;

    /**
     * Binds to the loopback address only; port 0 lets the system choose a free port, which getPort
     * then reports. The single "/" context sends every path to handle.
     */
    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(port, dataDir);
        // No executor is set, so the HttpServer default runs each exchange on the thread that
        // start() creates, one request at a time.
        s.server.start();
        return s;
    }

    public void stop() {
        // A delay of 0 closes at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ : the value for -Dapi.base. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Set<String> getTokens(String guideId) {
        // A guide that never got a token gives an immutable empty set, not null.
        return tokens.getOrDefault(guideId, Set.of());
    }

    public String getKv(String email, int guideId) {
        // Same key form as kvSet (email, a space, guide id); null when nothing was stored.
        return kv.get(email + " " + guideId);
    }

    /** kind: object_id, event_id or route_id. */
    public int getLikeCounter(int guideId, String kind, int id) {
        // The first call for a guide loads its counters from guide.json; a kind and id with no
        // counter reads as 0.
        long[] like = likesOf(guideId).get(kind + ":" + id);
        return like == null ? 0 : (int) like[0];
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the port and is required; the data folder defaults to stubs/data relative to
        // the working directory.
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer s = start(Integer.parseInt(args[0]), data);
        System.out.println("Stub server at " + s.getBaseUrl() + " on " + data.getAbsolutePath());
    }

    // ------------------------------------------------------------------ requests

    private static class BadRequest extends Exception {
        /**
         * Thrown for a malformed or unknown request; handle turns it into a 400 with its message
         * as "error".
         */
        BadRequest(String message) {
            super(message);
        }
    }

    /**
     * A GET naming an existing file under the data folder is served raw before any API route is
     * tried; everything else goes to the route switch. Failures become JSON replies: BadRequest
     * gives 400, any other exception 500 with its text, and an unknown path 404.
     */
    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // The decoded request path resolves under the data folder, e.g.
            // "/guides/1/pins/21-1.png" becomes stubs/data/guides/1/pins/21-1.png.
            File file = new File(dataDir, path);
            if (ex.getRequestMethod().equals("GET") && file.isFile()) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                // Files go out unzipped with a known length; only PNGs get an image type.
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/octet-stream");
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            // Parameters come from both query and body, so API routes answer GET and POST alike.
            Map<String, String> p = form(ex);
            Object reply;
            switch (path) {
                case "/dispatch/i18n": reply = i18n(); break;
                case "/dispatch": reply = dispatch(); break;
                case "/guide/version": reply = guideVersion(p); break;
                // Both guide_id and timestamp are required here; timestamp 0 sends every record.
                case "/guide-update/dynamic-content": reply = dynamicContent(intParam(p, "guide_id"), longParam(p, "timestamp")); break;
                case "/likes": reply = getLikes(p); break;
                case "/like": reply = like(p); break;
                case "/1/android/kv/set": reply = kvSet(p); break;
                case "/1/android/kv/get": reply = kvGet(p); break;
                case "/notify/token/set": reply = tokenSet(p); break;
                case "/notify/token/remove": reply = tokenRemove(p); break;
                default:
                    send(ex, 404, map("error", "unknown request " + path));
                    return;
            }
            // Every route returns plain maps, lists and values, which send writes as gzip JSON.
            send(ex, 200, reply);
        } catch (BadRequest e) {
            send(ex, 400, map("error", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, map("error", String.valueOf(e)));
        } finally {
            // Runs on every path, including the early return after a file is served and a send
            // that throws.
            ex.close();
        }
    }

    /**
     * The query comes first and the body after, so a body value replaces a query value of the same
     * name. Example: query "a=1", body "a=2&b=3" gives {a=2, b=3}. Empty pieces from a missing
     * query or stray "&" are skipped, a name without "=" maps to "", and the split keeps any
     * further "=" inside the value.
     */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    /**
     * Compresses the whole reply into memory first, so the exact compressed length can go into
     * sendResponseHeaders; every status, errors included, is sent as gzip JSON.
     */
    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            // Closing the GZIPOutputStream before the size is read writes the gzip trailer;
            // reading the size earlier would give a short length and a cut body.
            gz.write(Json.write(json).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Content-Encoding", "gzip");
        ex.sendResponseHeaders(code, bytes.size());
        try (OutputStream out = ex.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    /**
     * An absent parameter fails with "missing <name>"; a present but empty one is accepted as "".
     */
    private static String req(Map<String, String> p, String name) throws BadRequest {
        String v = p.get(name);
        if (v == null) throw new BadRequest("missing " + name);
        return v;
    }

    /**
     * Absent gives "missing guide_id", non-numeric text such as "abc" gives "bad guide_id", both
     * as 400.
     */
    private static int intParam(Map<String, String> p, String name) throws BadRequest {
        try {
            return Integer.parseInt(req(p, name));
        } catch (NumberFormatException e) {
            throw new BadRequest("bad " + name);
        }
    }

    private static long longParam(Map<String, String> p, String name) throws BadRequest {
        try {
            return Long.parseLong(req(p, name));
        } catch (NumberFormatException e) {
            throw new BadRequest("bad " + name);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private Object i18n() throws IOException {
        // Wraps each UI string as {"v": text}: {"en": {"k": "Hi"}} in the file becomes {"en":
        // {"k": {"v": "Hi"}}}; the timestamp passes through unchanged.
        Map<String, Object> data = read("i18n.json");
        Map<String, Object> locales = new LinkedHashMap<>();
        for (Map.Entry<String, Object> loc : obj(data.get("localizations")).entrySet()) {
            Map<String, Object> strings = new LinkedHashMap<>();
            for (Map.Entry<String, Object> s : obj(loc.getValue()).entrySet())
                strings.put(s.getKey(), map("v", s.getValue()));
            locales.put(loc.getKey(), strings);
        }
        return map("timestamp", data.get("timestamp"), "localizations", locales);
    }

    /**
     * Fills in each guide's computed fields on the freshly parsed dispatch.json and returns that
     * tree; it is parsed again on each request, so the edits never build up.
     */
    private Object dispatch() throws Exception {
        Map<String, Object> data = read("dispatch.json");
        for (Object o : list(data.get("guides"))) {
            Map<String, Object> guide = obj(o);
            int id = num(guide.get("id")).intValue();
            Map<String, Object> content = guide(id);
            byte[] file = Files.readAllBytes(guideFile(id, "guide.json").toPath());
            // The hash is over the raw file bytes, so even a whitespace edit to guide.json changes
            // it.
            guide.put("md5", md5(file));
            guide.put("version", content.get("version"));

            // Image bytes include each image's file plus the clip files of the frames that point
            // at it.
            long images = 0;
            for (Object image : list(content.get("images")))
                images += imageFilesBytes(id, content, obj(image));
            long icons = 0;
            for (Object tag : list(content.get("tags")))
                icons += iconFilesBytes(id, obj(tag));
            // Each locale's element size is the UTF-8 length of its converted element list as
            // JSON.
            Map<String, Object> elements = new LinkedHashMap<>();
            for (Map.Entry<String, Object> loc : elements(content).entrySet())
                elements.put(loc.getKey(), (long) Json.write(loc.getValue()).getBytes(StandardCharsets.UTF_8).length);
            // The full content size is the dynamic-content reply for timestamp 0, that is every
            // record, and the total adds image and icon file bytes to it.
            long whole = Json.write(dynamicContent(id, 0)).getBytes(StandardCharsets.UTF_8).length;
            guide.put("sizes", map(
                    "banner", 0L, "image", images, "icon", icons, "element", elements,
                    "counts", map("objects", (long) list(content.get("objects")).size(),
                            "events", (long) list(content.get("events")).size(),
                            "routes", (long) list(content.get("routes")).size(),
                            "audios", new LinkedHashMap<>()),
                    "dependsOnModel", map("total", whole + images + icons)));

            // The cover needs a "cover" object whose coverPath names a PNG in the guide folder;
            // its width and height come from the PNG header.
            Map<String, Object> cover = obj(guide.get("cover"));
            File coverFile = guideFile(id, (String) cover.get("coverPath"));
            int[] wh = pngSize(coverFile);
            cover.put("w", (long) wh[0]);
            cover.put("h", (long) wh[1]);
            cover.put("size", coverFile.length());
            // Built from the current port, so it matches the URLs the static file branch of handle
            // serves.
            guide.put("pathToResources", resources(id));
        }
        return data;
    }

    // ------------------------------------------------------------------ guide content

    private Object guideVersion(Map<String, String> p) throws Exception {
        // guides_ids is a comma list of id:since pairs, e.g. "1:0,2:1700"; one malformed pair
        // fails the whole request with 400.
        Map<String, Object> reply = new LinkedHashMap<>();
        for (String pair : req(p, "guides_ids").split(",")) {
            String[] idVersion = pair.split(":");
            if (idVersion.length != 2) throw new BadRequest("bad guides_ids");
            int id;
            long since;
            try {
                id = Integer.parseInt(idVersion[0].trim());
                since = Long.parseLong(idVersion[1].trim());
            } catch (NumberFormatException e) {
                throw new BadRequest("bad guides_ids");
            }
            // A guide with no guide.json is left out of the reply instead of failing the request.
            if (!guideFile(id, "guide.json").isFile()) continue;
            Map<String, Object> content = guide(id);
            long bytes = 0;
            for (String kind : RECORDS)
                for (Object o : list(content.get(kind))) {
                    Map<String, Object> record = obj(o);
                    // Uses the same "modified > since" test as dynamicContent, so the byte count
                    // covers the records that a dynamic-content request with that timestamp would
                    // send.
                    if (num(record.get("modified")).longValue() <= since) continue;
                    bytes += Json.write(served(id, kind, record)).getBytes(StandardCharsets.UTF_8).length;
                    if (kind.equals("images")) bytes += imageFilesBytes(id, content, record);
                    if (kind.equals("tags")) bytes += iconFilesBytes(id, record);
                }
            // Keyed by the id as text; the byte count is capped at Integer.MAX_VALUE but stays a
            // long.
            reply.put("" + id, map("lastSavedAt", content.get("version"), "bytes", Math.min(bytes, Integer.MAX_VALUE)));
        }
        return reply;
    }

    /**
     * Only the record lists are filtered by since; tag_types, mapRegions, elements, dynamicViews,
     * frames and frameTypes are always sent whole. An unknown guide fails in guide() with 400.
     */
    private Map<String, Object> dynamicContent(int id, long since) throws Exception {
        Map<String, Object> content = guide(id);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("pathToResources", resources(id));
        reply.put("versionSavedAt", content.get("version"));
        reply.put("tag_types", content.get("tag_types"));
        reply.put("mapRegions", content.get("mapRegions"));
        for (String kind : RECORDS) {
            Map<String, Object> changed = new LinkedHashMap<>();
            for (Object o : list(content.get(kind))) {
                Map<String, Object> record = obj(o);
                if (num(record.get("modified")).longValue() > since)
                    changed.put("" + record.get("id"), served(id, kind, record));
            }
            // Changed records go out as an object keyed by id; a kind with no changes goes out as
            // an empty array instead.
            reply.put(kind, changed.isEmpty() ? new ArrayList<>() : changed);
        }
        Map<String, Object> elements = new LinkedHashMap<>();
        for (Map.Entry<String, Object> loc : elements(content).entrySet())
            elements.put(loc.getKey(), loc.getValue());
        reply.put("elements", elements);
        reply.put("dynamicViews", content.get("dynamicViews"));
        reply.put("frames", content.get("frames"));
        reply.put("frameTypes", content.get("frameTypes"));
        return reply;
    }

    /** A record as sent: tag icons get absolute URLs, images their file's name, size and dimensions. */
    private Map<String, Object> served(int guideId, String kind, Map<String, Object> record) throws IOException {
        // The copy is shallow, but tag icons are copied too, so the parsed guide.json maps are
        // left as read.
        Map<String, Object> r = new LinkedHashMap<>(record);
        if (kind.equals("tags")) {
            List<Object> icons = new ArrayList<>();
            for (Object o : list(r.get("icons"))) {
                Map<String, Object> icon = new LinkedHashMap<>(obj(o));
                icon.put("pathToIcon", resources(guideId) + icon.get("pathToIcon"));
                icons.add(icon);
            }
            r.put("icons", icons);
        }
        if (kind.equals("images")) {
            String path = (String) r.get("filePath");
            File file = guideFile(guideId, path);
            int[] wh = pngSize(file);
            // Size and dimensions are read from the file itself, and the single variant is the
            // original file with the same values.
            r.put("filename", file.getName());
            r.put("w", (long) wh[0]);
            r.put("h", (long) wh[1]);
            r.put("size", file.length());
            r.put("variant_width", (long) wh[0]);
            r.put("variant_height", (long) wh[1]);
            r.put("variant_size", file.length());
            r.put("variant_path", path);
        }
        return r;
    }

    /** {locale: [{"name", "states": {"normal": {"title"}}}]} from guide.json's {locale: {name: title}}. */
    private static Map<String, Object> elements(Map<String, Object> content) {
        // Example: {"en": {"k": "Text"}} becomes {"en": [{"name": "k", "states": {"normal":
        // {"title": "Text"}}}]}, keeping the file's order.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> loc : obj(content.get("elements")).entrySet()) {
            List<Object> items = new ArrayList<>();
            for (Map.Entry<String, Object> e : obj(loc.getValue()).entrySet())
                items.add(map("name", e.getKey(), "states", map("normal", map("title", e.getValue()))));
            out.put(loc.getKey(), items);
        }
        return out;
    }

    private long imageFilesBytes(int guideId, Map<String, Object> content, Map<String, Object> image) {
        // File.length gives 0 for a file that does not exist, so a missing file adds nothing
        // instead of failing.
        long bytes = guideFile(guideId, (String) image.get("filePath")).length();
        for (Object o : list(content.get("frames"))) {
            Map<String, Object> frame = obj(o);
            if (num(frame.get("image_id")).longValue() != num(image.get("id")).longValue()) continue;
            String clip = (String) frame.get("clipPath");
            // A frame counts its clipPath, or its defaultClipPath when clipPath is null or empty.
            bytes += guideFile(guideId, clip == null || clip.isEmpty() ? (String) frame.get("defaultClipPath") : clip).length();
        }
        return bytes;
    }

    private long iconFilesBytes(int guideId, Map<String, Object> tag) {
        long bytes = 0;
        for (Object o : list(tag.get("icons")))
            bytes += guideFile(guideId, (String) obj(o).get("pathToIcon")).length();
        return bytes;
    }

    // ------------------------------------------------------------------ likes

    private Map<String, long[]> likesOf(int guideId) {
        // Counters load once per guide for the server's life; unlike the data files, later edits
        // to guide.json "likes" are not seen. A like entry holding several kinds gets a counter
        // under each. The lambda cannot throw checked exceptions, so they are wrapped and end as
        // 500.
        return likes.computeIfAbsent(guideId, id -> {
            Map<String, long[]> counters = new LinkedHashMap<>();
            try {
                for (Object o : list(guide(id).get("likes"))) {
                    Map<String, Object> like = obj(o);
                    for (String kind : new String[]{"object_id", "event_id", "route_id"})
                        if (like.containsKey(kind))
                            counters.put(kind + ":" + like.get(kind), new long[]{num(like.get("counter")).longValue(), num(like.get("modified")).longValue()});
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return counters;
        });
    }

    private static Map<String, Object> likeJson(String key, long[] like) {
        String[] kindId = key.split(":");
        // Example: key "object_id:101" with {3, 1700} gives {"object_id": 101, "counter": 3,
        // "modified": 1700}.
        return map(kindId[0], Long.parseLong(kindId[1]), "counter", like[0], "modified", like[1]);
    }

    private Object getLikes(Map<String, String> p) throws Exception {
        int id = intParam(p, "guide_id");
        // timestamp is optional; without it every counter is sent, since each stored modified time
        // is compared with 0.
        long since = p.containsKey("timestamp") ? longParam(p, "timestamp") : 0;
        // Called for its check alone: an unknown guide gets a 400 here instead of the wrapped
        // exception that likesOf would raise.
        guide(id);
        List<Object> out = new ArrayList<>();
        Map<String, long[]> counters = likesOf(id);
        // The counters map is a plain LinkedHashMap that like() also changes, so both lock on it.
        synchronized (counters) {
            for (Map.Entry<String, long[]> e : counters.entrySet())
                if (e.getValue()[1] > since) out.add(likeJson(e.getKey(), e.getValue()));
        }
        return map("likes", out);
    }

    private Object like(Map<String, String> p) throws Exception {
        int id = intParam(p, "guide_id");
        guide(id);
        Map<String, long[]> counters = likesOf(id);
        List<Object> out = new ArrayList<>();
        synchronized (counters) {
            for (Map.Entry<String, String> e : p.entrySet()) {
                Matcher m = LIKE_PARAM.matcher(e.getKey());
                if (!m.matches()) continue;
                String key = m.group(1) + ":" + m.group(2);
                // A kind and id not seen before starts at counter 0, modified 0.
                long[] like = counters.computeIfAbsent(key, k -> new long[2]);
                // A value of "1" adds one; any other value takes one away, never below 0, so "0"
                // on a counter of 0 leaves it at 0.
                like[0] = Math.max(0, like[0] + (e.getValue().equals("1") ? 1 : -1));
                // Modified times are in seconds, the unit the since filter in getLikes compares
                // against.
                like[1] = System.currentTimeMillis() / 1000;
                out.add(likeJson(key, like));
            }
        }
        // Only reached with no changes made, since every matching key adds to out.
        if (out.isEmpty()) throw new BadRequest("missing likes[...]");
        return map("likes", out);
    }

    // ------------------------------------------------------------------ kv and push tokens

    private Object kvSet(Map<String, String> p) throws BadRequest {
        // Overwrites any earlier payload for the same email and guide. guide_id is parsed to a
        // number, while kvGet matches on the trimmed text, so an id sent as "01" is stored under 1
        // and is not found by "01".
        kv.put(req(p, "email") + " " + intParam(p, "guide_id"), req(p, "payload"));
        return map("result", "ok");
    }

    /**
     * Replies with a bare JSON array of {"data": payload}, in request order, for only the ids that
     * have data, so positions need not match the request.
     */
    private Object kvGet(Map<String, String> p) throws BadRequest {
        String email = req(p, "email");
        List<Object> out = new ArrayList<>();
        for (String id : req(p, "guides_ids").split(",")) {
            String payload = kv.get(email + " " + id.trim());
            if (payload != null) out.add(map("data", payload));
        }
        return out;
    }

    private Object tokenSet(Map<String, String> p) throws BadRequest {
        String token = req(p, "registration_id");
        // The token goes under every id in guides_ids plus guide_id; empty ids such as the one
        // from "guides_ids=" are skipped, and a set per id makes repeats harmless.
        List<String> ids = new ArrayList<>(Arrays.asList(req(p, "guides_ids").split(",")));
        ids.add(req(p, "guide_id"));
        for (String id : ids)
            if (!id.trim().isEmpty())
                tokens.computeIfAbsent(id.trim(), k -> ConcurrentHashMap.newKeySet()).add(token);
        return map("result", "ok");
    }

    private Object tokenRemove(Map<String, String> p) throws BadRequest {
        String token = req(p, "registration_id");
        // Removes the token from guide_id only, using the text untrimmed; an unknown id or token
        // still answers ok.
        Set<String> set = tokens.get(req(p, "guide_id"));
        if (set != null) set.remove(token);
        return map("result", "ok");
    }

    // ------------------------------------------------------------------ data files

    private Map<String, Object> read(String name) throws IOException {
        // Read and parsed on every call, which is what lets a test edit the data folder between
        // requests.
        return obj(Json.read(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)));
    }

    private File guideFile(int guideId, String path) {
        return new File(dataDir, "guides/" + guideId + "/" + path);
    }

    private Map<String, Object> guide(int guideId) throws IOException, BadRequest {
        // A missing guide.json becomes a 400 "unknown guide" for every caller of guide().
        if (!guideFile(guideId, "guide.json").isFile()) throw new BadRequest("unknown guide " + guideId);
        return read("guides/" + guideId + "/guide.json");
    }

    /** The guide's resource folder on this server (paths in guide.json start with "/"). */
    private String resources(int guideId) {
        // Ends without "/", because paths in guide.json begin with one.
        return "http://127.0.0.1:" + getPort() + "/guides/" + guideId;
    }

    private static int[] pngSize(File png) throws IOException {
        byte[] b = Files.readAllBytes(png.toPath());
        // In a PNG, width and height are the big-endian ints at bytes 16 and 20, after the 8-byte
        // signature and the IHDR chunk's length and type; the file's type is not checked.
        return new int[]{readInt(b, 16), readInt(b, 20)};
    }

    private static int readInt(byte[] b, int at) {
        // Big-endian; "& 0xff" undoes Java's sign extension of bytes, so 00 00 01 F4 reads as 500,
        // not a negative value.
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Formatting a negative byte with %02x gives its unsigned value, so the result is always
        // 32 lowercase hex digits.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        // An unchecked cast: null passes through as null, and a value of any other JSON type fails
        // with ClassCastException, which handle reports as 500.
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        // A missing array reads as empty, so a guide without "frames" or "likes" just adds
        // nothing.
        return o == null ? new ArrayList<>() : (List<Object>) o;
    }

    private static Number num(Object o) {
        // A missing number stays null, so the caller's longValue() throws and the request ends as
        // 500.
        return (Number) o;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value, and insertion order is kept, so JSON fields come out
        // in argument order.
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    // ------------------------------------------------------------------ JSON

    /** Objects are LinkedHashMaps, arrays ArrayLists, integers Longs, other numbers Doubles. */
    static class Json {
        private final String s;
        /**
         * Cursor into s, advanced as values are read; error() reports it as the failing position.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object read(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.skip();
            // The whole text must be one value followed only by whitespace; anything after it
            // fails.
            if (j.i != text.length()) throw j.error();
            return v;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Text that ends early inside an object, array or string fails with
         * StringIndexOutOfBoundsException from charAt, not with error().
         */
        private Object value() {
            skip();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    if (s.charAt(i++) != ':') throw error();
                    m.put(key, value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == '}') return m;
                    if (d != ',') throw error();
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    skip();
                    char d = s.charAt(i++);
                    if (d == ']') return l;
                    if (d != ',') throw error();
                }
            }
            if (c == '"') return string();
            // The literals are matched by prefix, so "trueX" reads true here and the caller then
            // fails at X.
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error();
            // Only plain integers become Longs: "12" gives 12L, while "1.0" and "1e3" give
            // Doubles.
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw error();
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        /**
         * Map keys must be Strings; Longs and Doubles are written by their toString, so 1.0 stays
         * "1.0".
         */
        private static void write(StringBuilder sb, Object o) {
            if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    writeString(sb, (String) e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, v);
                }
                sb.append(']');
            } else if (o instanceof String) {
                writeString(sb, (String) o);
            } else {
                sb.append(o); // numbers, booleans, null
            }
        }

        private static void writeString(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
