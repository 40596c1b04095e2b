package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Local stand-in for the app's servers: configuration, direct sign-in, entitlement, fulfillment
 * (distribution) and logging, on one port. Folios come from content/<folioId>/ (folio.properties
 * plus one folder per article), accounts and known store receipts from users.properties next to
 * content/. A request goes to the handler named by the first path segment that is a handler
 * name, so any endpoint prefix works. The fulfillment calls are described at the top of the app's
 * distribution/DistributionXmlParser.java; entitlement answers use EntitlementXmlParser's format.
 * Run: java stubs/server/localserver/LocalServer.java [port] [contentDir]   (defaults 8088, stubs/server/content)
 */
public final class LocalServer {
    private static final Set<String> HANDLERS = new HashSet<>(Arrays.asList("1", "SignInWithCredentials",
            "logClientEvent", "signIn", "ticket", "entitlements", "registerReceipt", "registerSubscriptionReceipt",
            "folios", "downloadAllowed", "verifyEntitlement", "manifest", "metadata", "downloadComplete", "parts",
            "previews"));
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);

    private record Ticket(String user, String deviceId, long issued) {}
    private record Reply(int status, String type, byte[] body, Map<String, String> headers) {}
    private record Zip(byte[] bytes, String md5, long uncompressed, long stamp) {}
    private record Folio(String id, File dir, Properties p, List<String> articles) {
        String get(String k, String d) { return p.getProperty(k, d).trim(); }
        boolean free() { return Boolean.parseBoolean(get("free", "true")); }
        String productId() { return get("productId", ""); }
    }

    private final HttpServer _server;
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private final File _contentDir;
    private final File _usersFile;
    private final Map<String, Ticket> _tickets = new ConcurrentHashMap<>();
    private final Map<String, String> _authTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> _deviceReceipts = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> _deviceSubscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> _nonces = new ConcurrentHashMap<>();
    private final Map<String, Zip> _zips = new ConcurrentHashMap<>();
    private final AtomicInteger _completedDownloads = new AtomicInteger();
    private final Deque<String> _events = new ArrayDeque<>();
    private volatile String _namedOrigin;

    private LocalServer(int port, File contentDir) throws IOException {
        _contentDir = contentDir;
        _usersFile = new File(contentDir.getAbsoluteFile().getParentFile(), "users.properties");
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::handle);
        _server.setExecutor(_executor);
    }

    /** Starts serving contentDir on 127.0.0.1:port; stop() ends it. */
    public static LocalServer start(int port, File contentDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        LocalServer server = new LocalServer(port, contentDir);
        server._server.start();
        return server;
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdown();
    }

    /** Has the configuration answer name this origin for every endpoint (by default, the origin asked). */
    public void nameOrigin(String origin) {
        _namedOrigin = origin;
    }

    /** The last logClientEvent calls, oldest first, as "name=value" lines joined by '&'. */
    public synchronized List<String> clientEvents() {
        return new ArrayList<>(_events);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File content = new File(args.length > 1 ? args[1] : "stubs/server/content");
        start(port, content);
        System.out.println("Serving " + content.getAbsolutePath() + " on http://127.0.0.1:" + port);
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            List<String> segments = Arrays.asList(ex.getRequestURI().getRawPath().split("/"));
            int i = 0;
            while (i < segments.size() && !HANDLERS.contains(segments.get(i))) i++;
            if (i == segments.size()) {
                reply = error(404, "NOT_FOUND", "No handler for " + ex.getRequestURI().getPath());
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, String> q = params(ex.getRequestURI().getRawQuery());
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    q.putAll(params(new String(body, StandardCharsets.UTF_8)));
                }
                reply = route(segments.get(i), segments.subList(i + 1, segments.size()), q, body, ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "INTERNAL_ERROR", String.valueOf(e));
        }
        reply.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (reply.type() != null) ex.getResponseHeaders().set("Content-Type", reply.type());
        boolean empty = reply.body().length == 0 || reply.status() == 304;
        ex.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        }
        ex.close();
    }

    private Reply route(String handler, List<String> rest, Map<String, String> q, byte[] body, HttpExchange ex)
            throws Exception {
        String root = "http://" + ex.getRequestHeaders().getFirst("Host");
        String modifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
        switch (handler) {
            case "1": return config(_namedOrigin != null ? _namedOrigin : root);
            case "SignInWithCredentials": return directSignIn(q, new String(body, StandardCharsets.UTF_8));
            case "logClientEvent": return logEvent(q);
            case "signIn": return signIn(q);
            case "ticket": return refreshTicket(q);
            case "entitlements": return entitlements(q);
            case "registerReceipt": return registerReceipt(q, false);
            case "registerSubscriptionReceipt": return registerReceipt(q, true);
            case "folios": return folioList(q, modifiedSince);
            case "downloadAllowed": return xml(200, "<downloadAllowed>"
                    + (_completedDownloads.get() < Integer.parseInt(users().getProperty("quota.downloads", "1000").trim()))
                    + "</downloadAllowed>");
            case "verifyEntitlement": return verifyEntitlement(q);
            case "manifest": return folioReply(q, true);
            case "metadata": return folioReply(q, false);
            case "downloadComplete": return downloadComplete(q);
            case "parts": return part(rest, q, ex.getRequestHeaders().getFirst("Range"));
            default: return preview(rest);
        }
    }

    // ---- configuration, sign-in, logging ----

    private Reply config(String root) {
        StringBuilder sb = new StringBuilder("<result><endpoints>");
        for (String name : new String[] {"origin", "edge", "exploded_content", "entitlement", "logging"}) {
            sb.append('<').append(name).append('>').append(esc(root)).append("</").append(name).append('>');
        }
        return xml(200, sb.append("</endpoints></result>").toString());
    }

    private Reply directSignIn(Map<String, String> q, String body) {
        String email = q.containsKey("emailAddress") ? q.get("emailAddress") : xmlText(body, "emailAddress");
        String password = q.containsKey("password") ? q.get("password") : xmlText(body, "password");
        if (!passwordMatches(email, password)) {
            return xml(401, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
        }
        String token = UUID.randomUUID().toString();
        _authTokens.put(token, email);
        return xml(200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
    }

    private synchronized Reply logEvent(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        q.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v));
        _events.addLast(sb.toString());
        while (_events.size() > 100) _events.removeFirst();
        System.out.println("logClientEvent " + sb);
        return new Reply(200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private Reply signIn(Map<String, String> q) throws IOException {
        String user = q.containsKey("authToken") ? _authTokens.get(q.get("authToken")) : q.get("emailAddress");
        if (user == null || (!q.containsKey("authToken") && !passwordMatches(user, q.get("password")))) {
            return error(401, "INVALID_CREDENTIALS", "Unknown user or wrong password");
        }
        return ticketReply(newTicket(user, q.get("deviceId")));
    }

    /** Renews the given ticket for this device (same user), or gives the device an anonymous one. */
    private Reply refreshTicket(Map<String, String> q) {
        String old = q.get("ticket");
        if (isEmpty(old)) return ticketReply(newTicket(null, q.get("deviceId")));
        Ticket t = _tickets.remove(old);
        if (t == null) return error(400, "INVALID_TICKET", "Unknown ticket");
        return ticketReply(newTicket(t.user(), q.getOrDefault("deviceId", t.deviceId())));
    }

    // ---- entitlement ----

    private Reply entitlements(Map<String, String> q) throws IOException {
        String ticket = ticketOrAnonymous(q);
        Ticket t = _tickets.get(ticket);
        if (t == null) return error(400, "INVALID_TICKET", "Unknown ticket");
        Set<String> wanted = isEmpty(q.get("productIds")) ? null
                : new HashSet<>(Arrays.asList(q.get("productIds").split(",")));
        StringBuilder sb = new StringBuilder("<entitlementsDetailsResponse><ticket>").append(ticket)
                .append("</ticket><isLoggedIn>").append(t.user() != null).append("</isLoggedIn><entitlements>");
        for (Folio f : folios()) {
            String source = entitlementSource(t, f);
            if (!f.free() && source != null && (wanted == null || wanted.contains(f.productId()))) {
                sb.append("<entitlement><productId>").append(esc(f.productId())).append("</productId><source>")
                        .append(source).append("</source></entitlement>");
            }
        }
        return xml(200, sb.append("</entitlements></entitlementsDetailsResponse>").toString());
    }

    /** A receipt counts only if users.properties knows its purchase token for this product. */
    private Reply registerReceipt(Map<String, String> q, boolean subscription) throws IOException {
        String ticket = ticketOrAnonymous(q);
        Ticket t = _tickets.get(ticket);
        if (t == null) return error(400, "INVALID_TICKET", "Unknown ticket");
        String productId = q.get("productId");
        Folio f = folio(q.get("folioId"));
        if (!subscription && f == null) return error(404, "NOT_FOUND", "No folio " + q.get("folioId"));
        String known = users().getProperty("receipt." + q.get("purchaseToken"));
        boolean folioProduct = folios().stream().anyMatch(x -> x.productId().equals(productId));
        if (known == null || !known.trim().equals(productId) || folioProduct == subscription
                || (f != null && !f.productId().equals(productId))) {
            return error(400, "INVALID_PURCHASE", "Receipt not known for " + productId);
        }
        (subscription ? _deviceSubscriptions : _deviceReceipts)
                .computeIfAbsent(t.deviceId(), k -> ConcurrentHashMap.newKeySet()).add(productId);
        return ticketReply(ticket);
    }

    private String entitlementSource(Ticket t, Folio f) throws IOException {
        if (t == null) return null;
        if (t.user() != null && Arrays.asList(users().getProperty("owns." + t.user(), "").split("\\s*,\\s*"))
                .contains(f.productId())) return "integrator";
        if (_deviceReceipts.getOrDefault(t.deviceId(), Set.of()).contains(f.productId())) return "receipt";
        if (!_deviceSubscriptions.getOrDefault(t.deviceId(), Set.of()).isEmpty()) return "subscription";
        return null;
    }

    private boolean entitled(String ticket, Folio f) throws IOException {
        return f.free() || (ticket != null && entitlementSource(_tickets.get(ticket), f) != null);
    }

    // ---- fulfillment ----

    private Reply folioList(Map<String, String> q, String modifiedSince) throws IOException {
        boolean viewerAccount = isEmpty(q.get("accountId"));
        Ticket t = q.get("ticket") == null ? null : _tickets.get(q.get("ticket"));
        if (viewerAccount && (t == null || t.user() == null)) return error(401, "INVALID_TICKET", "Sign in first");
        List<String> renditions = isEmpty(q.get("renditions")) ? null : Arrays.asList(q.get("renditions").split(","));
        long lastModified = contentStamp() / 1000 * 1000;
        if (viewerAccount) lastModified = Math.max(lastModified, t.issued() / 1000 * 1000);
        if (modifiedSince != null && q.get("productId") == null
                && ZonedDateTime.parse(modifiedSince, HTTP_DATE).toInstant().toEpochMilli() >= lastModified) {
            return new Reply(304, null, new byte[0], Map.of());
        }
        StringBuilder sb = new StringBuilder("<folios>");
        for (Folio f : folios()) {
            if ((q.get("productId") == null || q.get("productId").equals(f.productId()))
                    && (renditions == null || renditions.contains(dimensions(f)))
                    && (!viewerAccount || entitled(q.get("ticket"), f))) {
                sb.append(folioXml(f, true));
            }
        }
        return new Reply(200, "application/xml", sb.append("</folios>").toString().getBytes(StandardCharsets.UTF_8),
                Map.of("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(lastModified))));
    }

    private Reply verifyEntitlement(Map<String, String> q) throws IOException {
        Folio f = folio(q.get("folioId"));
        if (f == null) return error(404, "NOT_FOUND", "No folio " + q.get("folioId"));
        if (!entitled(q.get("ticket"), f)) return error(403, "NOT_ENTITLED", "Not entitled to " + f.id());
        String nonce = UUID.randomUUID().toString();
        _nonces.put(nonce, f.id());
        return xml(200, "<entitlement nonce=\"" + nonce + "\">" + folioXml(f, false) + "</entitlement>");
    }

    private Reply folioReply(Map<String, String> q, boolean parts) throws IOException {
        Folio f = folio(q.get("folioId"));
        return f == null ? error(404, "NOT_FOUND", "No folio " + q.get("folioId")) : xml(200, folioXml(f, parts));
    }

    private Reply downloadComplete(Map<String, String> q) {
        String folioId = q.get("nonce") == null ? null : _nonces.remove(q.get("nonce"));
        if (folioId == null || !folioId.equals(q.get("folioId"))) return error(400, "INVALID_NONCE", "Unknown nonce");
        _completedDownloads.incrementAndGet();
        return xml(200, "<downloadComplete>true</downloadComplete>");
    }

    /** parts/{folioId}/{articleId}.zip: an article archive, honouring "Range: bytes=N-". */
    private Reply part(List<String> rest, Map<String, String> q, String range) throws IOException {
        Folio f = rest.size() == 2 ? folio(rest.get(0)) : null;
        String articleId = rest.size() == 2 ? rest.get(1).replaceFirst("\\.zip$", "") : null;
        if (f == null || !f.articles().contains(articleId)) return error(404, "NOT_FOUND", "No such part");
        if (!entitled(q.get("ticket"), f)) return error(403, "NOT_ENTITLED", "Not entitled to " + f.id());
        byte[] zip = articleZip(f, articleId).bytes();
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        if (m == null || !m.matches()) return new Reply(200, "application/vnd.adobe.article+zip", zip, Map.of());
        int from = Integer.parseInt(m.group(1));
        if (from >= zip.length) {
            return new Reply(416, null, new byte[0], Map.of("Content-Range", "bytes */" + zip.length));
        }
        return new Reply(206, "application/vnd.adobe.article+zip", Arrays.copyOfRange(zip, from, zip.length),
                Map.of("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length));
    }

    /** previews/{folioId}/{version}/{portrait|landscape}.png: the folio's preview image (or first raster asset), cropped to its shape. */
    private Reply preview(List<String> rest) throws IOException {
        Folio f = rest.size() == 3 ? folio(rest.get(0)) : null;
        if (f == null) return error(404, "NOT_FOUND", "No such folio");
        String[] dims = dimensions(f).split("x");
        int wide = Integer.parseInt(dims[0]) / 2, narrow = Integer.parseInt(dims[1]) / 2;
        boolean landscape = rest.get(2).startsWith("landscape");
        BufferedImage out = new BufferedImage(landscape ? wide : narrow, landscape ? narrow : wide,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(java.awt.Color.GRAY);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        BufferedImage source = firstRaster(f);
        if (source != null) {
            double scale = Math.max(out.getWidth() / (double) source.getWidth(), out.getHeight() / (double) source.getHeight());
            int w = (int) Math.ceil(source.getWidth() * scale), h = (int) Math.ceil(source.getHeight() * scale);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, (out.getWidth() - w) / 2, (out.getHeight() - h) / 2, w, h, null);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(out, "png", png);
        return new Reply(200, "image/png", png.toByteArray(), Map.of());
    }

    // ---- content ----

    private List<Folio> folios() throws IOException {
        List<Folio> result = new ArrayList<>();
        File[] dirs = _contentDir.listFiles(File::isDirectory);
        if (dirs == null) return result;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            File props = new File(dir, "folio.properties");
            if (!props.isFile()) continue;
            Properties p = load(props);
            List<String> articles = new ArrayList<>();
            File[] children = dir.listFiles(c -> new File(c, "Folio.xml").isFile());
            if (children != null) for (File c : children) articles.add(c.getName());
            Collections.sort(articles);
            if (p.getProperty("articles") != null) {
                List<String> order = new ArrayList<>(Arrays.asList(p.getProperty("articles").trim().split("\\s*,\\s*")));
                order.retainAll(articles);
                articles = order;
            }
            result.add(new Folio(dir.getName(), dir, p, articles));
        }
        return result;
    }

    private Folio folio(String id) throws IOException {
        for (Folio f : folios()) if (f.id().equals(id)) return f;
        return null;
    }

    /** The folio's dimensions as "wide x narrow", e.g. 1024x768. */
    private static String dimensions(Folio f) {
        String[] d = f.get("dimensions", "1024x768").split("x");
        int a = Integer.parseInt(d[0].trim()), b = Integer.parseInt(d[1].trim());
        return Math.max(a, b) + "x" + Math.min(a, b);
    }

    private String folioXml(Folio f, boolean parts) throws IOException {
        String version = f.get("version", "1");
        long size = 0;
        for (String a : f.articles()) size += articleZip(f, a).bytes().length;
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("id", f.id());
        attrs.put("issueId", f.get("issueId", f.id()));
        attrs.put("productId", f.productId());
        attrs.put("magazineTitle", f.get("title", ""));
        attrs.put("folioNumber", f.get("number", ""));
        attrs.put("description", f.get("description", ""));
        attrs.put("filter", f.get("filter", ""));
        attrs.put("date", LocalDate.parse(f.get("date", "2014-01-01")).atStartOfDay(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT));
        attrs.put("free", String.valueOf(f.free()));
        attrs.put("price", f.free() ? "" : f.get("price", ""));
        attrs.put("orientation", f.get("orientation", "always"));
        attrs.put("targetDimensions", dimensions(f));
        attrs.put("rightBinding", f.get("rightBinding", "false"));
        attrs.put("formatVersion", f.get("formatVersion", "2.0.0"));
        attrs.put("targetViewerVersion", f.get("targetViewerVersion", "26.0.0"));
        attrs.put("state", "production");
        attrs.put("version", version);
        attrs.put("previewVersion", version);
        attrs.put("downloadSize", String.valueOf(size));
        StringBuilder sb = new StringBuilder("<folio");
        attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
        if (!parts) return sb.append("/>").toString();
        sb.append("><section name=\"main\" version=\"").append(esc(version)).append("\"/>");
        for (int i = 0; i < f.articles().size(); i++) {
            Zip zip = articleZip(f, f.articles().get(i));
            sb.append("<article id=\"").append(esc(f.articles().get(i))).append("\" index=\"").append(i)
                    .append("\" section=\"main\" version=\"").append(esc(version)).append("\" size=\"")
                    .append(zip.bytes().length).append("\" uncompressedSize=\"").append(zip.uncompressed())
                    .append("\" md5=\"").append(zip.md5()).append("\" priority=\"").append(i == 0 ? "high" : "medium")
                    .append("\"/>");
        }
        return sb.append("</folio>").toString();
    }

    /** The article folder zipped with sorted entries and fixed times, so its bytes and md5 only change with the files. */
    private Zip articleZip(Folio f, String articleId) throws IOException {
        File dir = new File(f.dir(), articleId);
        List<File> files = new ArrayList<>();
        collect(dir, files);
        long stamp = files.size();
        for (File file : files) stamp = stamp * 31 + file.lastModified() + file.length();
        String key = f.id() + "/" + articleId;
        Zip cached = _zips.get(key);
        if (cached != null && cached.stamp() == stamp) return cached;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long uncompressed = 0;
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(dir.toPath().relativize(file.toPath()).toString().replace('\\', '/'));
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                uncompressed += Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
        byte[] data = bytes.toByteArray();
        StringBuilder md5 = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Zip zip = new Zip(data, md5.toString(), uncompressed, stamp);
        _zips.put(key, zip);
        return zip;
    }

    private static void collect(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File c : children) {
            if (c.isDirectory()) collect(c, into); else into.add(c);
        }
    }

    private BufferedImage firstRaster(Folio f) throws IOException {
        if (f.p().getProperty("preview") != null) return ImageIO.read(new File(f.dir(), f.get("preview", "")));
        for (String articleId : f.articles()) {
            List<File> files = new ArrayList<>();
            collect(new File(f.dir(), articleId), files);
            for (File file : files) {
                if (file.getName().toLowerCase().matches(".*\\.(png|jpe?g)")) {
                    BufferedImage image = ImageIO.read(file);
                    if (image != null) return image;
                }
            }
        }
        return null;
    }

    private long contentStamp() throws IOException {
        long stamp = 0;
        List<File> files = new ArrayList<>();
        collect(_contentDir, files);
        for (File file : files) stamp = Math.max(stamp, file.lastModified());
        return stamp;
    }

    // ---- accounts and tickets ----

    private Properties users() throws IOException {
        return _usersFile.isFile() ? load(_usersFile) : new Properties();
    }

    private boolean passwordMatches(String email, String password) {
        try {
            String expected = email == null ? null : users().getProperty("user." + email);
            return expected != null && expected.trim().equals(password);
        } catch (IOException e) {
            return false;
        }
    }

    private String newTicket(String user, String deviceId) {
        String ticket = UUID.randomUUID().toString();
        _tickets.put(ticket, new Ticket(user, deviceId == null ? "" : deviceId, System.currentTimeMillis()));
        return ticket;
    }

    private String ticketOrAnonymous(Map<String, String> q) {
        return isEmpty(q.get("ticket")) ? newTicket(null, q.get("deviceId")) : q.get("ticket");
    }

    private Reply ticketReply(String ticket) {
        return xml(200, "<response><ticket>" + ticket + "</ticket><isLoggedIn>"
                + (_tickets.get(ticket).user() != null) + "</isLoggedIn></response>");
    }

    // ---- helpers ----

    private static Reply xml(int status, String body) {
        return new Reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body)
                .getBytes(StandardCharsets.UTF_8), Map.of());
    }

    private static Reply error(int status, String code, String message) {
        return xml(status, "<error><httpStatus>" + status + "</httpStatus><errorCode>" + code
                + "</errorCode><errorMessage>" + esc(message) + "</errorMessage></error>");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String xmlText(String xml, String element) {
        Matcher m = Pattern.compile("<" + element + ">(.*?)</" + element + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&") : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return p;
    }
}
