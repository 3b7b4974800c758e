/*
 * STAND-IN FOR THE HARP SERVER. The real server can't be had on these machines, so this is a small
 * working replacement for tests and hand runs, written from what HarpSession sends and parses. It
 * keeps users, sessions, projects, files, folders, metadata and jobs in memory for the life of the
 * process, stores what it is sent, computes digests and builds zips. It binds to loopback only.
 *
 * Start: java -cp 'target/lib/*' stubs/harpstub/HarpStubServer.java --port 8080 --user admin:secret --project docs
 * Options: --port N (0 takes a free port), --user NAME:PASSWORD and --project KEY (both repeatable),
 * --keystore FILE --storepass PW to serve HTTPS with that PKCS12 key.
 */
package harpstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HarpStubServer {
    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final String COOKIE = "HARPSESSION";
    private static final String META = "/HARP-META/";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /** A metadata entry, in the JSON form the client reads and writes. */
    public static class Entry {
        public String name;
        public Set<Object> value = new LinkedHashSet<>();
        public boolean calculated;
        public boolean cascades = true;
    }

    public static class Item {
        public String key, path, contentType;
        public boolean folder;
        public byte[] data = new byte[0];
        public long lastModified, createDate;
        public List<Entry> metadata = new ArrayList<>();
        public List<Map<String, Object>> jobs = new ArrayList<>();
    }

    public static class Project {
        public String key, name, ownerKey, ownerType;
        /** Items by absolute path ("/docs/a.xml"); folders are items too. */
        public final Map<String, Item> items = new TreeMap<>();
    }

    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    public final Map<String, Project> projects = new LinkedHashMap<>();
    private long counter = 0;
    private HttpServer server;
    private String baseUrl;

    public static void main(String[] args) throws Exception {
        System.out.println("HARP stand-in server listening at " + start(args).getBaseUrl());
    }

    /** Starts a server with the command-line options described at the top of this file. */
    public static HarpStubServer start(String... args) throws Exception {
        HarpStubServer s = new HarpStubServer();
        int port = 8080;
        String keystore = null, storepass = "";
        List<String> projectKeys = new ArrayList<>();
        for (int i = 0; i < args.length - 1; i += 2) {
            switch (args[i]) {
            case "--port": port = Integer.parseInt(args[i + 1]); break;
            case "--user": s.users.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]); break;
            case "--project": projectKeys.add(args[i + 1]); break;
            case "--keystore": keystore = args[i + 1]; break;
            case "--storepass": storepass = args[i + 1]; break;
            default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        String owner = s.users.keySet().stream().findFirst().orElse("admin");
        projectKeys.forEach(k -> s.createProject(k, k, owner, "USER"));
        // Headers and body go out in separate writes; without TCP_NODELAY each answer waits for a delayed ACK.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                ks.load(in, storepass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, storepass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(addr, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.server = https;
        } else {
            s.server = HttpServer.create(addr, 0);
        }
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        s.baseUrl = String.format("%s://127.0.0.1:%d/", keystore != null ? "https" : "http", s.server.getAddress().getPort());
        return s;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                route(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, byte[] body) throws Exception {
        String[] seg = Arrays.stream(ex.getRequestURI().getRawPath().split("/")).filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
        Map<String, List<String>> query = parseForm(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String first = seg.length > 0 ? seg[0] : "";
        if (first.equals("j_spring_security_check")) {
            Map<String, List<String>> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String user = param(form, "j_username"), password = param(form, "j_password");
            if (user != null && password != null && password.equals(users.get(user))) {
                String id = UUID.randomUUID().toString();
                sessions.put(id, user);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/; HttpOnly");
                redirect(ex, baseUrl + "ui/home");
            } else {
                redirect(ex, baseUrl + "login?error=true");
            }
            return;
        }
        if (first.equals("public") && seg.length == 2 && seg[1].equals("ping.do")) {
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sessionId = sessionId(ex);
        if (sessionId == null) {
            send(ex, 401, "text/plain", "Not signed in".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String user = sessions.get(sessionId);
        if (first.equals("j_spring_security_logout")) {
            sessions.remove(sessionId);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (first.equals("content") && seg.length >= 2) {
            content(ex, projects.get(seg[1]), rest(seg, 2), "true".equals(param(query, "asZip")));
        } else if (first.equals("upload") && seg.length >= 3 && seg[1].equals("rpc") && projects.containsKey(seg[2])) {
            json(ex, upload(projects.get(seg[2]), rest(seg, 3), body, ex.getRequestHeaders().getFirst("Content-Type"), query));
        } else if (first.equals("rpc") && seg.length >= 2 && seg[1].equals("userInfo")) {
            json(ex, userInfo(user));
        } else if (first.equals("rpc") && seg.length >= 4 && seg[1].equals("sync")) {
            sync(ex, seg[2], projects.get(seg[3]), rest(seg, 4), body);
        } else if (first.equals("rpc") && seg.length >= 2 && seg[1].equals("projects")) {
            projects(ex, method, seg, body, user);
        } else {
            notFound(ex);
        }
    }

    private void projects(HttpExchange ex, String method, String[] seg, byte[] body, String user) throws Exception {
        if (seg.length == 2 && method.equals("POST")) {
            json(ex, info(createProject(null, JSON.readTree(body).path("name").asText(), user, "USER")));
            return;
        }
        if (seg.length == 4 && seg[2].equals("asOrg") && method.equals("POST")) {
            json(ex, info(createProject(null, JSON.readTree(body).path("name").asText(), seg[3], "ORG")));
            return;
        }
        Project p = projects.get(seg[2]);
        if (p == null) {
            notFound(ex);
            return;
        }
        String what = seg.length > 3 ? seg[3] : "";
        Item item = seg.length > 4 ? byKey(p, seg[4]) : null;
        if (seg.length == 3 && method.equals("DELETE")) {
            projects.remove(p.key);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (seg.length == 3) {
            json(ex, info(p));
        } else if (what.equals("rootItems")) {
            json(ex, children(p, ""));
        } else if (what.equals("byPath")) {
            Item found = p.items.get(rest(seg, 4));
            if (found == null)
                notFound(ex);
            else
                json(ex, record(p, found));
        } else if (what.equals("reprocessAll") && method.equals("POST")) {
            p.items.values().stream().filter(i -> !i.folder).forEach(i -> addJob(i, "reprocess"));
            send(ex, 200, "text/plain", new byte[0]);
        } else if (what.equals("paths") && method.equals("DELETE")) {
            delete(p, rest(seg, 4));
            send(ex, 200, "text/plain", new byte[0]);
        } else if (item == null) {
            notFound(ex);
        } else if (what.equals("metadata") && method.equals("PUT")) {
            List<Entry> entries = JSON.readValue(body, new TypeReference<List<Entry>>() { });
            item.metadata.removeIf(e -> !e.calculated);
            entries.stream().filter(e -> !e.calculated).forEach(item.metadata::add);
            json(ex, null);
        } else if (what.equals("items") && seg.length == 5 && method.equals("DELETE")) {
            delete(p, item.path);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (what.equals("items") && seg.length == 6) {
            switch (seg[5]) {
            case "children": json(ex, children(p, item.path)); break;
            case "properties": json(ex, properties(p, item)); break;
            case "status": json(ex, Map.of("phase", item.jobs.isEmpty() ? "NEW" : "DONE", "jobs", item.jobs)); break;
            case "reprocess":
                addJob(item, "reprocess");
                send(ex, 200, "text/plain", new byte[0]);
                break;
            default: notFound(ex);
            }
        } else {
            notFound(ex);
        }
    }

    private void content(HttpExchange ex, Project p, String path, boolean asZip) throws IOException {
        Item item = p == null ? null : p.items.get(path);
        if (p != null && asZip && (path.isEmpty() || item != null && item.folder)) {
            Map<String, Item> files = new TreeMap<>();
            below(p, path).stream().filter(i -> !i.folder).forEach(i -> files.put(i.path.substring(path.length() + 1), i));
            send(ex, 200, "application/zip", zip(files));
        } else if (item == null || item.folder) {
            notFound(ex);
        } else {
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(item.lastModified).atZone(ZoneOffset.UTC)));
            send(ex, 200, item.contentType, item.data);
        }
    }

    private void sync(HttpExchange ex, String op, Project p, String folder, byte[] body) throws IOException {
        Item folderItem = p == null ? null : p.items.get(folder);
        if (p == null || !folder.isEmpty() && (folderItem == null || !folderItem.folder)) {
            notFound(ex);
        } else if (op.equals("digest")) {
            Map<String, Object> digest = new TreeMap<>();
            for (Item i : below(p, folder))
                digest.put(i.path.substring(folder.length()), Map.of("size", i.data.length, "md5", md5(i.data), "folder", i.folder));
            json(ex, digest);
        } else if (op.equals("pull")) {
            Map<String, Item> files = new TreeMap<>();
            for (String path : JSON.readValue(body, new TypeReference<List<String>>() { })) {
                Item i = p.items.get(folder + normalize(path));
                if (i != null && !i.folder)
                    files.put(path, i);
            }
            send(ex, 200, "application/zip", zip(files));
        } else {
            notFound(ex);
        }
    }

    /** Stores an upload: a zip to extract is unpacked into the folder of path, anything else is stored at path. */
    private Map<String, Object> upload(Project p, String path, byte[] body, String contentType, Map<String, List<String>> q) throws IOException {
        boolean extract = "true".equals(param(q, "extract")), overwrite = "true".equals(param(q, "overwrite"));
        boolean mkdirs = "true".equals(param(q, "mkdirs")), merge = "true".equals(param(q, "mergeItemMetadata"));
        boolean keep = "true".equals(param(q, "keepMissingMetadata"));
        List<Map<String, Object>> items = new ArrayList<>(), errors = new ArrayList<>();
        List<Item> stored = new ArrayList<>();
        if (extract && body.length > 3 && body[0] == 'P' && body[1] == 'K' && body[2] == 3 && body[3] == 4) {
            String folder = path.isEmpty() ? "" : path.substring(0, path.lastIndexOf('/'));
            Map<String, byte[]> meta = new HashMap<>();
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                    String name = normalize(e.getName());
                    if (e.isDirectory())
                        continue;
                    if ((name + "/").startsWith(META))
                        meta.put(name, zin.readAllBytes());
                    else
                        store(p, folder + name, zin.readAllBytes(), URLConnection.guessContentTypeFromName(name), overwrite, true, stored, errors);
                }
            }
            if (meta.containsKey(META + "delete.txt")) {
                for (String line : new String(meta.get(META + "delete.txt"), StandardCharsets.UTF_8).split("\n"))
                    if (!line.isBlank())
                        delete(p, folder + normalize(line.trim()));
            }
            if (meta.containsKey(META + "metadata.json")) {
                Map<String, List<Entry>> md = JSON.readValue(meta.get(META + "metadata.json"), new TypeReference<Map<String, List<Entry>>>() { });
                md.forEach((mdPath, entries) -> {
                    Item i = p.items.get(folder + normalize(mdPath));
                    if (i == null)
                        errors.add(message("WARNING", mdPath, "No item at this path; its metadata was not set."));
                    else
                        setMetadata(i, entries, merge, keep);
                });
            }
        } else {
            Item i = store(p, path, body, contentType, overwrite, mkdirs, stored, errors);
            Map<String, Entry> md = new LinkedHashMap<>();
            q.forEach((name, values) -> {
                if (i != null && name.startsWith("md.") && !name.endsWith(".cascades")) {
                    Entry e = md.computeIfAbsent(name.substring(3), n -> new Entry());
                    e.name = name.substring(3);
                    e.value.addAll(values);
                    e.cascades = !"false".equals(param(q, name + ".cascades"));
                }
            });
            if (!md.isEmpty())
                setMetadata(i, new ArrayList<>(md.values()), merge, keep);
        }
        for (Item i : stored) {
            addJob(i, "import");
            items.add(record(p, i));
        }
        if ("true".equals(param(q, "reprocessAffectedFiles")) || "true".equals(param(q, "deleteSearchIndex")))
            p.items.values().stream().filter(i -> !i.folder && !stored.contains(i)).forEach(i -> addJob(i, "reprocess"));
        if ("true".equals(param(q, "deleteSearchIndex")))
            p.items.values().stream().filter(i -> !i.folder).forEach(i -> addJob(i, "reindex"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("items", items);
        result.put("errors", errors);
        return result;
    }

    private Item store(Project p, String path, byte[] data, String contentType, boolean overwrite, boolean mkdirs,
            List<Item> stored, List<Map<String, Object>> errors) {
        Item item = p.items.get(path);
        String parent = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        if (path.isEmpty() || item != null && (item.folder || !overwrite)) {
            errors.add(message("ERROR", path, path.isEmpty() ? "No file path given." : "An item already exists at this path."));
            return null;
        }
        if (!parent.isEmpty() && !mkdirs && p.items.get(parent) == null) {
            errors.add(message("ERROR", path, "The folder " + parent + " does not exist."));
            return null;
        }
        for (String f = parent; !f.isEmpty(); f = f.substring(0, f.lastIndexOf('/'))) {
            if (!p.items.containsKey(f))
                p.items.put(f, newItem(f, true));
            else if (!p.items.get(f).folder) {
                errors.add(message("ERROR", path, f + " is a file, not a folder."));
                return null;
            }
        }
        if (item == null)
            p.items.put(path, item = newItem(path, false));
        item.data = data;
        item.contentType = contentType == null ? "application/octet-stream" : contentType;
        item.lastModified = System.currentTimeMillis();
        item.metadata.removeIf(e -> e.calculated);
        Entry type = new Entry();
        type.name = "contentType";
        type.value.add(item.contentType);
        type.calculated = true;
        item.metadata.add(type);
        stored.add(item);
        return item;
    }

    /** Sets an item's manual metadata: merged into or replacing the values of the named entries, the others kept or removed. */
    private static void setMetadata(Item item, List<Entry> entries, boolean merge, boolean keepMissing) {
        Set<String> names = entries.stream().map(e -> e.name).collect(Collectors.toSet());
        if (!keepMissing)
            item.metadata.removeIf(e -> !e.calculated && !names.contains(e.name));
        for (Entry e : entries) {
            Entry old = item.metadata.stream().filter(o -> !o.calculated && o.name.equals(e.name)).findFirst().orElse(null);
            if (old == null) {
                e.calculated = false;
                item.metadata.add(e);
            } else {
                if (!merge)
                    old.value.clear();
                old.value.addAll(e.value);
                old.cascades = e.cascades;
            }
        }
    }

    private Project createProject(String key, String name, String ownerKey, String ownerType) {
        Project p = new Project();
        String base = key != null ? key : name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        p.key = base.isEmpty() ? "project" : base;
        for (int n = 2; projects.containsKey(p.key); n++)
            p.key = base + "-" + n;
        p.name = name;
        p.ownerKey = ownerKey;
        p.ownerType = ownerType;
        projects.put(p.key, p);
        return p;
    }

    private Item newItem(String path, boolean folder) {
        Item i = new Item();
        i.key = "item" + (++counter);
        i.path = path;
        i.folder = folder;
        i.lastModified = i.createDate = System.currentTimeMillis();
        return i;
    }

    private static void addJob(Item item, String type) {
        item.jobs.add(Map.of("id", item.key + "-job" + (item.jobs.size() + 1), "type", type, "status", "DONE"));
    }

    private static Item byKey(Project p, String key) {
        return p.items.values().stream().filter(i -> i.key.equals(key)).findFirst().orElse(null);
    }

    private static List<Item> below(Project p, String folder) {
        return p.items.values().stream().filter(i -> i.path.startsWith(folder + "/")).collect(Collectors.toList());
    }

    private static List<Map<String, Object>> children(Project p, String folder) {
        return below(p, folder).stream().filter(i -> i.path.lastIndexOf('/') == folder.length()).map(i -> record(p, i)).collect(Collectors.toList());
    }

    private static void delete(Project p, String path) {
        p.items.keySet().removeIf(k -> k.equals(path) || k.startsWith(path + "/"));
    }

    private static Map<String, Object> record(Project p, Item i) {
        return Map.of("key", i.key, "projectKey", p.key, "projectPath", i.path, "folder", i.folder, "lastModified", i.lastModified);
    }

    private static Map<String, Object> properties(Project p, Item i) {
        return Map.of("item", Map.of("projectKey", p.key, "itemKey", i.key), "metadataEntries", i.metadata, "createDate", i.createDate);
    }

    private static Map<String, Object> info(Project p) {
        return Map.of("key", p.key, "name", p.name);
    }

    private Map<String, Object> userInfo(String user) {
        List<Map<String, Object>> memberships = projects.values().stream().map(p -> Map.of("identity", p.key, "displayName", p.name,
                "type", p.ownerType, "owner", Map.of("key", p.ownerKey, "principalType", p.ownerType), "ownerName", p.ownerKey))
                .collect(Collectors.toList());
        return Map.of("key", user, "projectMemberships", memberships);
    }

    private static Map<String, Object> message(String type, String path, String text) {
        return Map.of("type", type, "itemPath", path, "errorMessage", text);
    }

    /** Zips the given files under the given entry names, with their manual metadata in HARP-META/metadata.json. */
    private static byte[] zip(Map<String, Item> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Map<String, List<Entry>> metadata = new TreeMap<>();
        try (ZipOutputStream zout = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, Item> f : files.entrySet()) {
                ZipEntry ze = new ZipEntry(f.getKey());
                ze.setTime(f.getValue().lastModified);
                zout.putNextEntry(ze);
                zout.write(f.getValue().data);
                zout.closeEntry();
                List<Entry> manual = f.getValue().metadata.stream().filter(e -> !e.calculated).collect(Collectors.toList());
                if (!manual.isEmpty())
                    metadata.put(normalize(f.getKey()), manual);
            }
            if (!metadata.isEmpty()) {
                zout.putNextEntry(new ZipEntry("HARP-META/metadata.json"));
                zout.write(JSON.writerWithDefaultPrettyPrinter().writeValueAsBytes(metadata));
                zout.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Gives an absolute project path ("/a/b"), or "" for the root; empty and "." segments are dropped. */
    private static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.replace('\\', '/').split("/")) {
            if (s.equals(".."))
                throw new IllegalArgumentException("Path leaves its folder: " + path);
            if (!s.isEmpty() && !s.equals("."))
                sb.append('/').append(s);
        }
        return sb.toString();
    }

    private static String rest(String[] seg, int from) {
        return normalize(String.join("/", Arrays.copyOfRange(seg, Math.min(from, seg.length), seg.length)));
    }

    private static String md5(byte[] data) throws IOException {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> form = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String param(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Finds a live session id in any Cookie header, read leniently: every ';' or ',' separated part is tried. */
    private String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1]))
                    return kv[1];
            }
        return null;
    }

    private static void json(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", value == null ? new byte[0] : JSON.writeValueAsBytes(value));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }
}
