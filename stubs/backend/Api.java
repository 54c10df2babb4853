// Stand-in for the app's backend and static file hosts: the in-memory store and the /v1 endpoints
// (users, sites, channels, videos, subscriptions, playlists, folders, bookmarks, purchases, files,
// dictionary, vocabulary), seeded from stubs/backend/data.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class Api {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String FILE_URL = "http://static.content-store.example/europa/files/";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private interface Handler {
        Object handle(Backend.Req r);
    }

    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Map<String, Long> sSeq = new HashMap<>();

    private static List<JsonObject> clients, users, sites, channels, videos, products;
    private static List<JsonObject> subscriptions, userVideos, folders, bookmarks, purchases, vocabulary;
    private static Map<String, JsonObject> dictionary;
    private static Map<String, byte[]> files;
    private static int maxVocabularySize;

    static void load() {
        clients = list(read("data/clients.json"));
        users = list(read("data/users.json"));
        sites = list(read("data/sites.json"));
        channels = list(read("data/channels.json"));
        videos = list(read("data/videos.json"));
        products = list(read("data/products.json"));
        JsonObject userData = read("data/user-data.json").getAsJsonObject();
        subscriptions = list(userData.get("subscriptions"));
        userVideos = list(userData.get("userVideos"));
        folders = list(userData.get("folders"));
        bookmarks = list(userData.get("bookmarks"));
        purchases = new ArrayList<>();
        vocabulary = new ArrayList<>();
        dictionary = new HashMap<>();
        for (JsonObject entry : list(read("data/dictionary.json"))) {
            dictionary.put(str(entry, "id"), entry);
        }
        files = new HashMap<>();
        Path root = Paths.get(Backend.DIR, "data", "files");
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                files.put(root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        maxVocabularySize = read("static/europa/conf/android-conf-v1.1.json").getAsJsonObject().get("maxVocabularySize").getAsInt();
        sSeq.clear();
    }

    static Backend.Res handle(Backend.Req r) {
        Handler h = ROUTES.get(r.method + " " + r.path);
        String[] seg = r.path.split("/");
        for (int i = 2; h == null && i < seg.length; i++) {
            String[] s = seg.clone();
            s[i] = "*";
            h = ROUTES.get(r.method + " " + String.join("/", s));
            r.pathParam = seg[i];
        }
        if (h == null) {
            return Backend.notFound();
        }
        Object o = h.handle(r);
        return o instanceof Backend.Res ? (Backend.Res) o : o instanceof String ? Backend.text((String) o) : Backend.json(200, o);
    }

    static JsonObject client(String clientId) {
        return find(clients, c -> Objects.equals(str(c, "clientId"), clientId));
    }

    /** A client's own guest account (username = client id) or a registered user. */
    static boolean checkPassword(JsonObject client, String username, String password) {
        if (username != null && username.equals(str(client, "username"))) {
            return Objects.equals(str(client, "password"), password);
        }
        JsonObject user = user(username);
        return user != null && password != null && password.equals(str(user, "password"));
    }

    static byte[] file(String key) {
        return files.get(key);
    }

    private static void route(String key, Handler h) {
        ROUTES.put(key, h);
    }

    static {
        // ---- users ----
        route("POST /v1/users/signup", r -> {
            JsonObject u = r.obj();
            String username = str(u, "username");
            if (username == null || username.isEmpty() || user(username) != null) {
                return Backend.error(409, "conflict", "Username already exists: " + username);
            }
            long id = newId("user", users);
            u.addProperty("id", id);
            device(u, u);
            users.add(u);
            return String.valueOf(id);
        });
        route("POST /v1/users/signin", r -> {
            JsonObject b = r.obj();
            JsonObject u = user(str(b, "username"));
            if (u == null || str(b, "password") == null || !str(b, "password").equals(str(u, "password"))) {
                return Backend.error(400, "invalid_grant", "Bad credentials");
            }
            device(u, b);
            return out(u);
        });
        // A Facebook, Naver or Google user: the account (made on first sign-in, with a password
        // of the server's) is answered with its password, which the app then signs in with.
        route("POST /v1/users/simpleSignin", r -> {
            JsonObject b = r.obj();
            JsonObject u = user(str(b, "username"));
            if (u == null) {
                u = b;
                u.addProperty("id", newId("user", users));
                u.addProperty("password", UUID.randomUUID().toString());
                users.add(u);
            } else if ("email".equals(str(u, "signUpType"))) {
                return Backend.error(409, "conflict", "Signs in with e-mail and password: " + str(u, "username"));
            }
            device(u, b);
            return copy(u);
        });
        route("GET /v1/users/findByUsername", r -> {
            JsonObject u = user(r.q("username"));
            return u == null ? Backend.notFound() : out(u);
        });
        route("GET /v1/users/existByUsername", r -> String.valueOf(user(r.q("username")) != null));
        route("POST /v1/users/*/profile", r -> {
            JsonObject u = byId(users, Long.parseLong(r.pathParam));
            if (u == null) {
                return Backend.notFound();
            }
            for (Map.Entry<String, JsonElement> e : r.obj().entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("username") && !e.getKey().equals("userDevice")) {
                    u.add(e.getKey(), e.getValue());
                }
            }
            return "success";
        });
        route("POST /v1/users/*/access", r -> {
            JsonObject u = byId(users, Long.parseLong(r.pathParam));
            if (u == null) {
                return Backend.notFound();
            }
            device(u, r.obj());
            return "success";
        });
        route("POST /v1/users/*/language", r -> {
            JsonObject u = byId(users, Long.parseLong(r.pathParam));
            if (u == null) {
                return Backend.notFound();
            }
            if (!u.has("userDevice") || !u.get("userDevice").isJsonObject()) {
                u.add("userDevice", new JsonObject());
            }
            JsonObject d = u.getAsJsonObject("userDevice");
            d.addProperty("userId", lng(u, "id"));
            d.addProperty("deviceId", r.q("deviceId"));
            d.addProperty("language", r.q("language"));
            return "success";
        });
        route("PUT /v1/users/requestPasswordReset", r -> user(r.q("username")) == null ? "username_not_found" : "success");
        route("POST /v1/users/signout", r -> {
            JsonObject u = byId(users, r.uid());
            if (u == null) {
                return Backend.notFound();
            }
            Backend.revoke(str(u, "username"));
            return "success";
        });
        route("DELETE /v1/users/delete", r -> {
            long uid = r.uid();
            JsonObject u = byId(users, uid);
            if (u == null || !str(u, "username").equals(r.q("username"))) {
                return Backend.notFound();
            }
            users.remove(u);
            Predicate<JsonObject> own = o -> lng(o, "userId") == uid;
            for (List<JsonObject> l : Arrays.asList(subscriptions, userVideos, folders, bookmarks, purchases, vocabulary)) {
                l.removeIf(own);
            }
            Backend.revoke(str(u, "username"));
            return "success";
        });

        // ---- sites and channels ----
        route("GET /v1/sites", r -> page(r, catalogue(sites, r, s -> true)));
        route("GET /v1/sites/findByCategoryId", r -> {
            long category = r.qLong("categoryId");
            return page(r, catalogue(sites, r, s -> lng(s, "categoryId") == category));
        });
        route("GET /v1/sites/*", r -> {
            JsonObject s = byId(sites, Long.parseLong(r.pathParam));
            return s == null ? Backend.notFound() : s;
        });
        route("GET /v1/channels", r -> {
            String type = r.q("channelType");
            List<JsonObject> page = page(r, catalogue(channels, r, c -> ofType(c, type)));
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("nextOffset", Math.max(0, r.qInt("offset", 0)) + page.size());
            return resource(page, metadata);
        });
        route("GET /v1/channels/videos", r -> {
            long channelId = r.qLong("channelId");
            JsonObject channel = byId(channels, channelId);
            List<JsonObject> list = new ArrayList<>();
            if (channel != null && "true".equals(r.q("itemMapping")) && channel.has("videoIds")) {
                for (JsonElement id : channel.getAsJsonArray("videoIds")) {
                    list.add(video(id.getAsString()));
                }
            } else {
                list = videos.stream().filter(v -> lng(v, "channelId") == channelId)
                        .sorted(Comparator.comparingLong((JsonObject v) -> lng(v, "publishedAt")).reversed())
                        .collect(Collectors.toList());
            }
            return page(r, list);
        });

        // ---- subscriptions (sites are channelType 1; sites and channels share one id space) ----
        route("POST /v1/users/channels", r -> {
            long uid = r.uid();
            JsonObject b = r.obj();
            long channelId = lng(b, "channelId");
            int type = (int) lng(b, "channelType");
            if (byId(type == 1 ? sites : channels, channelId) == null) {
                return Backend.notFound();
            }
            if (subscription(uid, channelId) == null) {
                JsonObject s = new JsonObject();
                s.addProperty("userId", uid);
                s.addProperty("channelId", channelId);
                s.addProperty("channelType", type);
                subscriptions.add(s);
            }
            return "success";
        });
        route("DELETE /v1/users/channels", r -> subscriptions.remove(subscription(r.uid(), r.qLong("channelId"))) ? "success" : Backend.notFound());
        route("GET /v1/users/sites", r -> subscribed(r.uid(), "site"));
        route("GET /v1/users/channels", r -> subscribed(r.uid(), r.q("channelType")));
        route("PUT /v1/users/channels/reorder", r -> {
            long uid = r.uid();
            String type = r.q("channelType");
            List<Long> order = new ArrayList<>();
            for (JsonElement e : r.json().getAsJsonArray()) {
                order.add(e.getAsLong());
            }
            List<Integer> slots = new ArrayList<>();
            for (int i = 0; i < subscriptions.size(); i++) {
                if (lng(subscriptions.get(i), "userId") == uid && ofType(subscriptions.get(i), type)) {
                    slots.add(i);
                }
            }
            List<JsonObject> sorted = slots.stream().map(subscriptions::get).sorted(Comparator.comparingInt(s -> {
                int at = order.indexOf(lng(s, "channelId"));
                return at < 0 ? Integer.MAX_VALUE : at;
            })).collect(Collectors.toList());
            for (int k = 0; k < slots.size(); k++) {
                subscriptions.set(slots.get(k), sorted.get(k));
            }
            return "success";
        });

        // ---- the user's playlist ----
        route("GET /v1/users/videos", r -> {
            long uid = r.uid();
            String type = r.q("channelType");
            List<JsonObject> list = userVideos.stream()
                    .filter(v -> lng(v, "userId") == uid && ofType(v, type) && inFolder(v, r))
                    .sorted(Comparator.comparingLong((JsonObject v) -> lng(v, "createdAt")).reversed())
                    .map(v -> video(str(v, "videoId"))).filter(Objects::nonNull).collect(Collectors.toList());
            return page(r, list);
        });
        route("POST /v1/users/videos", r -> {
            long uid = r.uid();
            JsonObject b = r.obj();
            JsonObject v = video(str(b, "videoId"));
            if (v == null) {
                return Backend.notFound();
            }
            if (find(userVideos, e -> lng(e, "userId") == uid && str(e, "videoId").equals(str(v, "id"))) == null) {
                JsonObject e = new JsonObject();
                e.addProperty("userId", uid);
                e.addProperty("videoId", str(v, "id"));
                e.addProperty("channelId", lng(v, "channelId"));
                e.addProperty("channelType", lng(v, "channelType"));
                if (b.has("folderId")) {
                    e.add("folderId", b.get("folderId"));
                }
                e.addProperty("createdAt", System.currentTimeMillis());
                userVideos.add(e);
            }
            return "success";
        });
        route("DELETE /v1/users/videos", r -> {
            long uid = r.uid();
            String videoId = r.q("videoId");
            return userVideos.removeIf(e -> lng(e, "userId") == uid && str(e, "videoId").equals(videoId)) ? "success" : Backend.notFound();
        });

        // ---- folders ----
        route("GET /v1/folders", r -> {
            long uid = r.uid();
            Long groupId = r.qLong("groupId");
            Long parentId = r.qLong("parentId");
            return folders.stream().filter(f -> lng(f, "userId") == uid
                    && (groupId == null || lng(f, "groupId") == groupId)
                    && (parentId == null || lng(f, "parentId") == parentId)).collect(Collectors.toList());
        });
        route("POST /v1/folders", r -> {
            JsonObject f = r.obj();
            long id = newId("folder", folders);
            f.addProperty("id", id);
            f.addProperty("userId", r.uid());
            f.addProperty("createdAt", System.currentTimeMillis());
            folders.add(f);
            return String.valueOf(id);
        });
        route("PUT /v1/folders", r -> {
            JsonObject b = r.obj();
            JsonObject f = owned(folders, r.uid(), lng(b, "id"));
            if (f == null) {
                return Backend.notFound();
            }
            // Renames or moves the folder, storing the group it is sent with; its owner stays.
            for (String key : new String[] {"name", "groupId", "parentId", "depth", "predefinedType"}) {
                if (b.has(key)) {
                    f.add(key, b.get(key));
                }
            }
            return "success";
        });
        route("DELETE /v1/folders", r -> {
            long uid = r.uid();
            long folderId = r.qLong("folderId");
            JsonObject f = owned(folders, uid, folderId);
            if (f == null) {
                return Backend.notFound();
            }
            folders.remove(f);
            for (JsonObject o : concat(bookmarks, userVideos)) {
                if (lng(o, "userId") == uid && lng(o, "folderId") == folderId) {
                    o.remove("folderId");
                }
            }
            return "success";
        });
        route("GET /v1/folders/exists", r -> {
            long uid = r.uid();
            Long parentId = r.qLong("parentId");
            JsonObject f = find(folders, o -> lng(o, "userId") == uid && Objects.equals(str(o, "name"), r.q("name"))
                    && (parentId == null || lng(o, "parentId") == parentId));
            return String.valueOf(f == null ? 0 : lng(f, "id"));
        });
        route("GET /v1/folders/hasChildrenBookmarks", r -> hasChildren(bookmarks, r));
        route("GET /v1/folders/hasChildrenVideos", r -> hasChildren(userVideos, r));

        // ---- bookmarks ----
        route("GET /v1/users/bookmarks", r -> {
            long uid = r.uid();
            return page(r, bookmarks.stream().filter(b -> lng(b, "userId") == uid && inFolder(b, r))
                    .sorted(Comparator.comparingLong((JsonObject b) -> lng(b, "createdAt")).reversed())
                    .collect(Collectors.toList()));
        });
        route("POST /v1/users/bookmarks", r -> {
            JsonObject b = r.obj();
            long id = newId("bookmark", bookmarks);
            b.addProperty("id", id);
            b.addProperty("userId", r.uid());
            if (lng(b, "createdAt") == 0) {
                b.addProperty("createdAt", System.currentTimeMillis());
            }
            bookmarks.add(b);
            return String.valueOf(id);
        });
        route("PUT /v1/users/bookmarks", r -> {
            JsonObject b = r.obj();
            JsonObject old = owned(bookmarks, r.uid(), lng(b, "id"));
            if (old == null) {
                return Backend.notFound();
            }
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                if (!e.getKey().equals("userId")) {
                    old.add(e.getKey(), e.getValue());
                }
            }
            return "success";
        });
        route("DELETE /v1/users/bookmarks", r -> bookmarks.remove(owned(bookmarks, r.uid(), r.qLong("bookmarkId"))) ? "success" : Backend.notFound());
        route("GET /v1/users/bookmarks/findByUrl", r -> {
            long uid = r.uid();
            JsonObject b = find(bookmarks, o -> lng(o, "userId") == uid && Objects.equals(str(o, "url"), r.q("url")));
            return b == null ? Backend.notFound() : b;
        });

        // ---- purchases ----
        route("POST /v1/users/purchases", r -> {
            long uid = r.uid();
            JsonObject p = r.obj();
            JsonObject product = find(products, o -> Objects.equals(str(o, "sku"), str(p, "sku")));
            if (product == null || str(p, "orderId") == null) {
                return Backend.error(400, "bad_request", "Unknown sku or no orderId");
            }
            p.remove("product");
            p.addProperty("userId", uid);
            if (!p.has("purchaseState")) {
                p.addProperty("purchaseState", 0);
            }
            long start = lng(p, "purchaseDate") > 0 ? lng(p, "purchaseDate") : System.currentTimeMillis();
            p.addProperty("productStartDate", start);
            p.addProperty("productExpireDate", start + lng(product, "days") * DAY);
            purchases.remove(purchase(uid, str(p, "orderId")));
            purchases.add(p);
            return "success";
        });
        route("GET /v1/users/purchases/findByOrderId", r -> {
            JsonObject p = purchase(r.uid(), r.q("orderId"));
            return p == null ? Backend.notFound() : withProduct(p);
        });
        route("GET /v1/users/purchases/findByOrderIds", r -> {
            long uid = r.uid();
            return purchases(p -> lng(p, "userId") == uid && r.qs("orderIdList").contains(str(p, "orderId")));
        });
        route("GET /v1/users/purchases/findAvailableListBySkus", r -> {
            long uid = r.uid();
            long now = System.currentTimeMillis();
            return purchases(p -> lng(p, "userId") == uid && r.qs("skuList").contains(str(p, "sku"))
                    && lng(p, "purchaseState") == 0 && lng(p, "productExpireDate") > now);
        });
        route("GET /v1/users/purchases", r -> {
            long uid = r.uid();
            return purchases(p -> lng(p, "userId") == uid);
        });

        // ---- files ----
        route("POST /v1/files/upload", r -> {
            Map<String, byte[]> parts = multipart(r);
            Map<String, Object> metadata = new LinkedHashMap<>();
            String key = part(parts, "type") + "/" + part(parts, "filename");
            if (!parts.containsKey("file") || !parts.containsKey("type") || !parts.containsKey("filename")) {
                metadata.put("responseCode", "fail");
                metadata.put("responseMessage", "type, filename and file are required");
                return resource(null, metadata);
            }
            files.put(key, parts.get("file"));
            metadata.put("responseCode", "success");
            metadata.put("responseMessage", "uploaded " + key);
            return resource(FILE_URL + key, metadata);
        });
        route("DELETE /v1/files/delete", r -> {
            String key = r.q("type") + "/" + r.q("filename");
            Map<String, Object> metadata = new LinkedHashMap<>();
            metadata.put("responseCode", files.remove(key) != null ? "success" : "fail");
            metadata.put("responseMessage", key);
            return resource(FILE_URL + key, metadata);
        });
        route("GET /v1/files/download", r -> {
            String key = r.q("fileKey");
            byte[] data = key == null ? null : files.get(key);
            return data == null ? Backend.notFound() : new Backend.Res(200, Backend.type(key), data);
        });

        // ---- dictionary ----
        route("GET /v1/dics/*", r -> {
            JsonObject entry = dictionary.get(r.pathParam);
            return entry == null ? Backend.notFound() : entry;
        });

        // ---- vocabulary ----
        route("GET /v1/users/vocabulary", r -> page(r, words(r, w -> true)));
        route("GET /v1/users/vocabulary/search", r -> {
            String query = r.q("query") == null ? "" : r.q("query").toLowerCase();
            return page(r, words(r, w -> String.valueOf(str(w, "headword")).toLowerCase().contains(query)
                    || String.valueOf(str(w, "word")).toLowerCase().contains(query)));
        });
        route("GET /v1/users/vocabulary/size", r -> String.valueOf(words(r, w -> true).size()));
        route("GET /v1/users/vocabulary/languagePairs", r -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject w : words(r, w -> true)) {
                counts.merge(str(w, "sourceLanguage") + "\n" + str(w, "targetLanguage"), 1, Integer::sum);
            }
            List<Map<String, String>> pairs = new ArrayList<>();
            counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
                Map<String, String> pair = new LinkedHashMap<>();
                pair.put("sourceLanguage", e.getKey().split("\n")[0]);
                pair.put("targetLanguage", e.getKey().split("\n")[1]);
                pairs.add(pair);
            });
            return pairs;
        });
        route("GET /v1/users/vocabulary/findBySourceContentUrl", r -> words(r, w -> Objects.equals(str(w, "sourceContentUrl"), r.q("url"))));
        route("POST /v1/users/vocabulary", r -> {
            long uid = r.uid();
            JsonObject w = r.obj();
            Map<String, Object> metadata = new LinkedHashMap<>();
            int size = words(r, o -> true).size();
            JsonObject same = find(vocabulary, o -> lng(o, "userId") == uid && Objects.equals(str(o, "word"), str(w, "word"))
                    && Objects.equals(str(o, "sourceLanguage"), str(w, "sourceLanguage"))
                    && Objects.equals(str(o, "targetLanguage"), str(w, "targetLanguage")));
            if (same != null) {
                metadata.put("responseCode", "duplicatedWord");
                metadata.put("responseMessage", "The word is already saved");
                return resource(same, metadata);
            }
            if (size >= maxVocabularySize) {
                metadata.put("responseCode", "exceedMaxSize");
                metadata.put("responseMessage", "The vocabulary holds at most " + maxVocabularySize + " words");
                return resource(null, metadata);
            }
            addWord(uid, w);
            boolean almostFull = size + 1 >= maxVocabularySize * 9 / 10;
            metadata.put("responseCode", almostFull ? "almostFullSize" : "success");
            metadata.put("responseMessage", (size + 1) + " of " + maxVocabularySize + " words");
            return resource(w, metadata);
        });
        route("POST /v1/users/vocabulary/upload", r -> {
            long uid = r.uid();
            for (JsonElement e : r.json().getAsJsonArray()) {
                JsonObject w = e.getAsJsonObject();
                JsonObject old = owned(vocabulary, uid, lng(w, "id"));
                if (old == null) {
                    addWord(uid, w);
                } else {
                    vocabulary.set(vocabulary.indexOf(old), w);
                    w.addProperty("userId", uid);
                }
            }
            return "success";
        });
        route("PUT /v1/users/vocabulary", r -> {
            long uid = r.uid();
            JsonObject w = r.obj();
            JsonObject old = owned(vocabulary, uid, lng(w, "id"));
            if (old == null) {
                return Backend.notFound();
            }
            vocabulary.set(vocabulary.indexOf(old), w);
            w.addProperty("userId", uid);
            w.addProperty("updatedAt", System.currentTimeMillis());
            return "success";
        });
        route("PUT /v1/users/vocabulary/starred", r -> {
            JsonObject w = owned(vocabulary, r.uid(), r.qLong("entryId"));
            if (w == null) {
                return Backend.notFound();
            }
            w.addProperty("starred", Boolean.parseBoolean(r.q("starred")));
            return "success";
        });
        route("POST /v1/users/vocabulary/delete", r -> {
            long uid = r.uid();
            for (JsonElement id : r.json().getAsJsonArray()) {
                vocabulary.remove(owned(vocabulary, uid, id.getAsLong()));
            }
            return "success";
        });
    }

    // ---- helpers ----

    private static JsonElement read(String path) {
        try {
            return new JsonParser().parse(new String(Files.readAllBytes(Paths.get(Backend.DIR, path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<JsonObject> list(JsonElement array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array.getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonObject copy(JsonObject o) {
        return new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    private static JsonObject find(List<JsonObject> list, Predicate<JsonObject> p) {
        return list.stream().filter(p).findFirst().orElse(null);
    }

    private static JsonObject byId(List<JsonObject> list, long id) {
        return find(list, o -> lng(o, "id") == id);
    }

    private static JsonObject owned(List<JsonObject> list, long uid, Long id) {
        return id == null ? null : find(list, o -> lng(o, "id") == id && lng(o, "userId") == uid);
    }

    private static List<JsonObject> concat(List<JsonObject> a, List<JsonObject> b) {
        List<JsonObject> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** A new id, never reused until the next load; small numbers (folder ids stay Long-cached). */
    private static long newId(String kind, List<JsonObject> list) {
        long id = sSeq.getOrDefault(kind, 0L);
        for (JsonObject o : list) {
            id = Math.max(id, lng(o, "id"));
        }
        sSeq.put(kind, id + 1);
        return id + 1;
    }

    private static <T> List<T> page(Backend.Req r, List<T> list) {
        int offset = Math.min(Math.max(0, r.qInt("offset", 0)), list.size());
        int end = (int) Math.min((long) offset + r.qInt("limit", 20), list.size());
        return new ArrayList<>(list.subList(offset, end));
    }

    private static Map<String, Object> resource(Object content, Map<String, Object> metadata) {
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("content", content);
        res.put("metadata", metadata);
        return res;
    }

    private static JsonObject user(String username) {
        return username == null ? null : find(users, u -> username.equals(str(u, "username")));
    }

    /** The user as the API shows it: without the password. */
    private static JsonObject out(JsonObject u) {
        JsonObject o = copy(u);
        o.remove("password");
        return o;
    }

    /** Keeps the device the user last came from. */
    private static void device(JsonObject u, JsonObject body) {
        if (body.has("userDevice") && body.get("userDevice").isJsonObject()) {
            JsonObject d = copy(body.getAsJsonObject("userDevice"));
            d.addProperty("userId", lng(u, "id"));
            d.addProperty("username", str(u, "username"));
            u.add("userDevice", d);
        }
    }

    /** video: channelType 2 and 3; audio: 4; site: 1; none: all. */
    private static boolean ofType(JsonObject o, String type) {
        long t = lng(o, "channelType");
        return type == null || ("video".equals(type) && (t == 2 || t == 3)) || ("audio".equals(type) && t == 4)
                || ("site".equals(type) && t == 1);
    }

    private static boolean inFolder(JsonObject o, Backend.Req r) {
        Long folderId = r.qLong("folderId");
        if (folderId != null) {
            return lng(o, "folderId") == folderId;
        }
        return !"no_fold".equals(r.q("searchOption")) || lng(o, "folderId") == 0;
    }

    private static JsonObject subscription(long uid, long channelId) {
        return find(subscriptions, s -> lng(s, "userId") == uid && lng(s, "channelId") == channelId);
    }

    /** Copies of the catalogue entries that pass, each with userSubscribed for the asking user. */
    private static List<JsonObject> catalogue(List<JsonObject> list, Backend.Req r, Predicate<JsonObject> p) {
        Long uid = r.qLong("userId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (p.test(o)) {
                JsonObject c = copy(o);
                c.remove("videoIds");
                c.addProperty("userSubscribed", uid != null && subscription(uid, lng(o, "id")) != null);
                out.add(c);
            }
        }
        return out;
    }

    private static List<JsonObject> subscribed(long uid, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : subscriptions) {
            if (lng(s, "userId") == uid && ofType(s, type)) {
                JsonObject c = copy(byId(lng(s, "channelType") == 1 ? sites : channels, lng(s, "channelId")));
                c.remove("videoIds");
                c.addProperty("userSubscribed", true);
                out.add(c);
            }
        }
        return out;
    }

    private static JsonObject video(String id) {
        return find(videos, v -> Objects.equals(str(v, "id"), id));
    }

    private static String hasChildren(List<JsonObject> list, Backend.Req r) {
        long uid = r.uid();
        long folderId = r.qLong("folderId");
        return String.valueOf(find(list, o -> lng(o, "userId") == uid && lng(o, "folderId") == folderId) != null);
    }

    private static JsonObject purchase(long uid, String orderId) {
        return find(purchases, p -> lng(p, "userId") == uid && Objects.equals(str(p, "orderId"), orderId));
    }

    /** The purchase with its product from the seed data (without the server's days field). */
    private static JsonObject withProduct(JsonObject p) {
        JsonObject o = copy(p);
        JsonObject product = copy(find(products, x -> Objects.equals(str(x, "sku"), str(p, "sku"))));
        product.remove("days");
        o.add("product", product);
        return o;
    }

    private static List<JsonObject> purchases(Predicate<JsonObject> p) {
        return purchases.stream().filter(p).sorted(Comparator.comparingLong((JsonObject o) -> lng(o, "purchaseDate")).reversed())
                .map(Api::withProduct).collect(Collectors.toList());
    }

    private static List<JsonObject> words(Backend.Req r, Predicate<JsonObject> p) {
        long uid = r.uid();
        String source = r.q("sourceLanguage");
        String target = r.q("targetLanguage");
        return vocabulary.stream().filter(w -> lng(w, "userId") == uid
                && (source == null || source.equals(str(w, "sourceLanguage")))
                && (target == null || target.equals(str(w, "targetLanguage"))) && p.test(w))
                .sorted(Comparator.comparingLong((JsonObject w) -> lng(w, "createdAt")).reversed())
                .collect(Collectors.toList());
    }

    /** An uploaded word keeps the id that the device gave it, which later star and delete calls name. */
    private static void addWord(long uid, JsonObject w) {
        long now = System.currentTimeMillis();
        if (lng(w, "id") == 0) {
            w.addProperty("id", newId("vocabulary", vocabulary));
        }
        w.addProperty("userId", uid);
        if (lng(w, "createdAt") == 0) {
            w.addProperty("createdAt", now);
        }
        w.addProperty("uploaded", true);
        w.addProperty("uploadedAt", now);
        vocabulary.add(w);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(Backend.Req r) {
        String type = r.headers.getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(r.body, boundary, 0);
        while (at >= 0 && at + boundary.length + 2 <= r.body.length && r.body[at + boundary.length] != '-') {
            int headersStart = at + boundary.length + 2;
            int dataStart = indexOf(r.body, blank, headersStart) + blank.length;
            int next = indexOf(r.body, boundary, dataStart);
            Matcher m = PART_NAME.matcher(new String(r.body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(r.body, dataStart, next - 2));
            }
            at = next;
        }
        return parts;
    }

    /** A text part; Gson-converted parts arrive JSON-quoted. */
    private static String part(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        String s = value == null ? null : new String(value, StandardCharsets.UTF_8);
        return s != null && s.startsWith("\"") ? new JsonParser().parse(s).getAsString() : s;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
