/*
 * Stand-in for the AlvoVan servers (www.server.example, www.kidsapp.example, news.example, www.kids-games.example,
 * www.app-store.example, www.apphost.example): a small HTTP + HTTPS server on this machine, listening on ports 80 and
 * 443 of a loopback address of its own. It writes the JDK hosts file named by -Djdk.net.hosts.file so those host
 * names resolve to it, and its certificate is trusted through the JDK default SSL context. Answers are computed from
 * its own state (accounts, likes, albums, news, reports, uploads, sticker packs, GCM registrations).
 */
package com.alvovan.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StandInServer implements HttpHandler {

    public static final String[] HOSTS = {"www.server.example", "www.kidsapp.example", "news.example",
            "www.kids-games.example", "www.app-store.example", "www.apphost.example", "feedback.apphost.example",
            "downloads.example", "www.appsite.example", "www.youtube.com"};
    private static final String PASSWORD = "standin";
    private static final String PROP_SERVERS = "standin.servers";

    /** What the server does with API calls: answer, refuse (result "fail"), or answer with text that is no JSON. */
    public enum Mode { NORMAL, REFUSE, MALFORMED }

    public static class Account {
        public int userPk;
        public String username, password, email, firstName = "", lastName = "", token, facebookId, googleId;
        public boolean activated = true, facebookUser;
        public final Set<String> liked = Collections.synchronizedSet(new HashSet<String>());
    }

    public static class Album {
        public String pk, name, description, uniqueId, authorPk, directory;
        public boolean fullscreenAds, inGameAds;
        public File archive;
        public Map<String, String> params = new LinkedHashMap<>();
    }

    private static StandInServer current;

    private final Gson gson = new Gson();
    private final List<HttpServer> servers = new ArrayList<>();
    private String address;
    private volatile Mode mode = Mode.NORMAL;

    public final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<String, Account>());
    public final Map<String, Album> albums = Collections.synchronizedMap(new LinkedHashMap<String, Album>());
    public final List<JsonObject> news = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> stickerPacks = Collections.synchronizedList(new ArrayList<JsonObject>());
    public final Map<String, String> gcmRegistrations = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Every request received: "METHOD host/path?query" followed by " body" for POSTs. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private int nextPk = 1000;

    /** Starts the stand-in (once per JVM; a later call gives a fresh state) and returns it. */
    public static synchronized StandInServer start() {
        StandInServer server = new StandInServer();
        server.seed();
        try {
            server.listen();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        current = server;
        return server;
    }

    public static StandInServer get() {
        return current;
    }

    public String getAddress() {
        return address;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** false: stops listening, so connections are refused; true: listens again on the same address. */
    @SuppressWarnings("unchecked")
    public synchronized void setReachable(boolean reachable) throws Exception {
        List<HttpServer> list = (List<HttpServer>) System.getProperties().get(PROP_SERVERS);
        if (!reachable) {
            for (HttpServer s : list) s.stop(0);
            list.clear();
        } else if (list.isEmpty()) {
            list.addAll(bind(address));
        }
    }

    // ---------------------------------------------------------------- state

    private void seed() {
        addAccount("tester", "secret1", "tester@example.com");
        Account fb = addAccount("fbuser", "secret2", "fb@example.com");
        fb.facebookUser = true;
        addAccount("newbie", "secret3", "newbie@example.com").activated = false;
        addAlbum("12", "Travel to Rome", "A trip through Rome", null, false, false, null);
        addNews("2015-03-01 10:00:00", false, "https://news.example/item/1");
        JsonObject pack = new JsonObject();
        pack.addProperty("pk", 5);
        pack.addProperty("title", "Animals");
        pack.addProperty("thumbnail", "http://www.kidsapp.example/store/stickers/5/thumb.png");
        JsonArray stickers = new JsonArray();
        for (int i = 1; i <= 3; i++) {
            JsonObject sticker = new JsonObject();
            sticker.addProperty("pk", 50 + i);
            sticker.addProperty("thumbnail", "http://www.kidsapp.example/store/stickers/5/" + i + "-thumb.png");
            sticker.addProperty("image", "http://www.kidsapp.example/store/stickers/5/" + i + ".png");
            sticker.addProperty("type", 0);
            stickers.add(sticker);
        }
        pack.add("stickers", stickers);
        stickerPacks.add(pack);
    }

    public synchronized Account addAccount(String username, String password, String email) {
        Account a = new Account();
        a.userPk = 7 + accounts.size();
        a.username = username;
        a.password = password;
        a.email = email;
        a.firstName = username;
        a.token = "token-" + a.userPk;
        accounts.put(username, a);
        return a;
    }

    public synchronized Album addAlbum(String pk, String name, String description, String authorPk,
                                       boolean fullscreenAds, boolean inGameAds, File archive) {
        Album album = new Album();
        album.pk = pk;
        album.name = name;
        album.description = description;
        album.uniqueId = "u-" + pk;
        album.authorPk = authorPk;
        album.fullscreenAds = fullscreenAds;
        album.inGameAds = inGameAds;
        album.archive = archive;
        albums.put(pk, album);
        return album;
    }

    public void addNews(String pubDate, boolean urgent, String url) {
        JsonObject item = new JsonObject();
        item.addProperty("pub_date", pubDate);
        item.addProperty("urgent", urgent);
        item.addProperty("url", url);
        news.add(item);
    }

    public Account account(String username) {
        return accounts.get(username);
    }

    public Account accountByToken(String token) {
        synchronized (accounts) {
            for (Account a : accounts.values()) if (a.token.equals(token)) return a;
        }
        return null;
    }

    private Account accountByPk(String pk) {
        synchronized (accounts) {
            for (Account a : accounts.values()) if (String.valueOf(a.userPk).equals(pk)) return a;
        }
        return null;
    }

    /** Requests received whose "host/path" starts with the given text, e.g. "www.server.example/reports/api/albumPlayed". */
    public List<String> requests(String hostAndPath) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) if (r.substring(r.indexOf(' ') + 1).startsWith(hostAndPath)) found.add(r);
        }
        return found;
    }

    // ---------------------------------------------------------------- network

    @SuppressWarnings("unchecked")
    private void listen() throws Exception {
        // One set of listeners per JVM (Robolectric may load this class more than once): a new instance takes them over.
        List<HttpServer> list = (List<HttpServer>) System.getProperties().get(PROP_SERVERS);
        if (list == null) {
            Random random = new Random();
            for (int attempt = 0; list == null; attempt++) {
                String ip = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(250));
                try {
                    list = new ArrayList<>(bind(ip));
                    System.setProperty("standin.address", ip);
                } catch (BindException e) {
                    if (attempt > 50) throw e;
                }
            }
            System.getProperties().put(PROP_SERVERS, list);
            writeHostsFile(System.getProperty("standin.address"));
        } else {
            for (HttpServer s : list) {
                s.removeContext("/");
                s.createContext("/", this);
            }
        }
        address = System.getProperty("standin.address");
    }

    private List<HttpServer> bind(String ip) throws Exception {
        SSLContext ssl = sslContext();
        InetAddress inet = InetAddress.getByAddress(InetAddress.getByName(ip).getAddress());
        HttpServer http = HttpServer.create(new InetSocketAddress(inet, 80), 50);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress(inet, 443), 50);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        List<HttpServer> list = new ArrayList<>();
        list.add(http);
        list.add(https);
        for (HttpServer s : list) {
            s.createContext("/", this);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
        return list;
    }

    private static void writeHostsFile(String ip) throws IOException {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) {
            System.err.println("stand-in server: -Djdk.net.hosts.file is not set; host names are not redirected");
            return;
        }
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n").append(ip);
        for (String host : HOSTS) sb.append(' ').append(host);
        Files.write(new File(path).toPath(), sb.append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Key store with a self-signed certificate for the stand-in hosts, made once with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        File store = path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "standin.p12");
        if (!store.exists()) {
            File tmp = new File(store.getPath() + ".tmp" + System.nanoTime());
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append("dns:").append(host).append(',');
            san.append("ip:127.0.0.1");
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "36500", "-alias", "standin",
                    "-dname", "CN=www.server.example", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", tmp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || !tmp.renameTo(store)) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // clients of this JVM trust the stand-in (the code's default-trust https calls)
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        return ctx;
    }

    // ---------------------------------------------------------------- requests

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            String bodyText = new String(body, StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + host + path + (query != null ? "?" + query : "")
                    + (body.length > 0 ? " " + bodyText : ""));
            Map<String, String> q = parseForm(query);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) q.putAll(parseForm(bodyText));
            route(ex, host, path, q, bodyText);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String host, String path, Map<String, String> q, String body) throws IOException {
        boolean api = path.contains("/api/") || path.startsWith("/store/album_download_path") || path.startsWith("/games/facebookConnect");
        if (api && mode == Mode.MALFORMED) {
            send(ex, 200, "application/json", "<html>Service unavailable".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (api && mode == Mode.REFUSE && path.startsWith("/store/api/news")) {
            send(ex, 503, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (api && mode == Mode.REFUSE) {
            json(ex, fail(path.startsWith("/community/api/login") ? "2" : "refused"));
            return;
        }
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        if (path.startsWith("/reports/api/albumPlayed")) {
            json(ex, ok(""));
        } else if (path.startsWith("/reports/api/albumScore")) {
            json(ex, ok(""));
        } else if (path.startsWith("/community/api/album/") && path.endsWith("/like")) {
            like(ex, seg[3], q);
        } else if (path.startsWith("/community/api/album")) {
            description(ex, q.get("album_store_id"));
        } else if (path.startsWith("/store/album_download_path")) {
            Album album = albumByUniqueId(q.get("unique_id"));
            json(ex, album == null || album.archive == null ? fail("Invalid Transaction Id")
                    : ok("http://www.server.example/store/download/" + album.uniqueId + ".ttb"));
        } else if (path.startsWith("/store/download/")) {
            Album album = albumByUniqueId(seg[2].replaceAll("\\.ttb$", ""));
            if (album == null || album.archive == null || !album.archive.exists()) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/octet-stream", Files.readAllBytes(album.archive.toPath()));
        } else if (path.equals("/community/api/login/")) {
            login(ex, q);
        } else if (path.equals("/community/api/login")) {
            JsonObject in = gson.fromJson(body, JsonObject.class);
            Account a = accounts.get(in.get("auth").getAsString());
            json(ex, a != null && a.password.equals(in.get("password").getAsString()) ? ok(profile(a)) : fail("1"));
        } else if (path.startsWith("/community/api/logout")) {
            json(ex, ok(""));
        } else if (path.startsWith("/community/api/profile/")) {
            Account a = accountByPk(seg[3]);
            json(ex, a == null ? fail("unknown user") : ok(profile(a)));
        } else if (path.startsWith("/games/facebookConnect")) {
            json(ex, ok(profile(connect("facebook", q.get("facebook_id"), q))));
        } else if (path.startsWith("/community/api/google_connect")) {
            json(ex, ok(profile(connect("google", q.get("google_id"), q))));
        } else if (path.startsWith("/community/api/gcm/register")) {
            if (q.get("reg_id") == null || q.get("reg_id").isEmpty()) json(ex, fail("missing reg_id"));
            else {
                gcmRegistrations.put(q.get("reg_id"), q.get("dev_id"));
                json(ex, ok(""));
            }
        } else if (path.startsWith("/images/search")) {
            // web image search (websearch.ImageSearch): 45 generated results for a non-empty q, paged by offset/count
            String text = q.getOrDefault("q", "");
            int offset = Integer.parseInt(q.getOrDefault("offset", "0")), count = Integer.parseInt(q.getOrDefault("count", "20"));
            StringBuilder xml = new StringBuilder("<images>");
            for (int i = offset; !text.isEmpty() && i < Math.min(45, offset + count); i++) {
                String name = "http://www.server.example/store/stickers/search-" + text.hashCode() + "-" + i;
                xml.append("<image url=\"").append(name).append(".png\" thumbnail=\"").append(name).append("-t.png\"/>");
            }
            send(ex, 200, "text/xml; charset=utf-8", xml.append("</images>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/store/api/stickers")) {
            JsonArray packs = new JsonArray();
            synchronized (stickerPacks) {
                for (JsonObject p : stickerPacks) packs.add(p);
            }
            json(ex, ok(packs));
        } else if (path.startsWith("/store/stickers/")) {
            send(ex, 200, "image/png", png(seg[seg.length - 1].hashCode()));
        } else if (path.startsWith("/store/api/publish_options")) {
            json(ex, ok(publishOptions()));
        } else if (path.startsWith("/store/api/uploaded")) {
            uploaded(ex, q);
        } else if (path.startsWith("/store/api/news")) {
            JsonObject o = new JsonObject();
            JsonArray items = new JsonArray();
            synchronized (news) {
                for (JsonObject n : news) items.add(n);
            }
            o.add("data", items);
            json(ex, o);
        } else if (path.startsWith("/community/register") && "POST".equals(ex.getRequestMethod())) {
            Account a = addAccount(q.get("username"), q.get("password"), q.get("email"));
            html(ex, "Registered", "<p>Welcome " + a.username + "</p><a href=\"it.alvovan://login\">Log in</a>");
        } else if (path.startsWith("/community/register")) {
            html(ex, "Register", "<form method=\"post\"><input name=\"username\"/><input name=\"email\"/>"
                    + "<input name=\"password\" type=\"password\"/><button>Join</button></form>");
        } else if (path.startsWith("/community/recover")) {
            html(ex, "Recover password", "<form method=\"post\"><input name=\"email\"/><button>Send</button></form>"
                    + (q.containsKey("email") ? "<p>Mail sent to " + q.get("email") + "</p>" : ""));
        } else if (path.startsWith("/images/search")) {
            imageSearch(ex, q);
        } else if (path.startsWith("/images/") || path.startsWith("/videoplayback/")) {
            send(ex, 200, path.startsWith("/images/") ? "image/png" : "video/mp4", png(path.hashCode()));
        } else if (path.startsWith("/get_video_info")) {
            String id = q.get("video_id"), base = "http://www.youtube.com/videoplayback/" + id;
            String map = "itag=18&url=" + enc(base + "/18.mp4") + ",itag=17&url=" + enc(base + "/17.3gp");
            send(ex, 200, "application/x-www-form-urlencoded", ("status=ok&video_id=" + id
                    + "&fmt_list=" + enc("18/640x360/9/0/115,17/176x144/99/1/0") + "&url_encoded_fmt_stream_map="
                    + enc(map)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/games/albumStore/")) {
            Album album = albums.get(seg[2]);
            html(ex, album == null ? "Album" : album.name, album == null ? "<p>No such album</p>"
                    : "<p>" + album.description + "</p><a href=\"it.alvovan://play/" + album.pk + "\">Play</a>");
        } else if (path.startsWith("/games/profile/")) {
            Account a = accountByPk(seg[2]);
            html(ex, "Profile", a == null ? "<p>No such user</p>" : "<p>" + a.username + "</p>");
        } else {
            // news items, market and store lists, other pages the web views open
            StringBuilder links = new StringBuilder();
            synchronized (albums) {
                for (Album a : albums.values())
                    links.append("<li><a href=\"it.alvovan://play/").append(a.pk).append("\">").append(a.name).append("</a></li>");
            }
            html(ex, host + path, "<ul>" + links + "</ul>");
        }
    }

    /** Web image search: {@code <images><image url thumbnail/>...</images>}, 45 pictures per query, paged by offset/count. */
    private void imageSearch(HttpExchange ex, Map<String, String> q) throws IOException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        String term = String.valueOf(q.get("q")).replaceAll("[^A-Za-z0-9]+", "-");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><images>");
        for (int i = offset; i < Math.min(45, offset + count); i++) {
            String name = "http://www.server.example/images/" + term + "-" + i;
            xml.append("<image url=\"").append(name).append(".png\" thumbnail=\"").append(name).append("-thumb.png\"/>");
        }
        send(ex, 200, "text/xml; charset=utf-8", xml.append("</images>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String auth = q.get("auth");
        Account a = accounts.get(auth);
        if (a == null) {
            synchronized (accounts) {
                for (Account acc : accounts.values()) if (acc.email.equals(auth)) a = acc;
            }
        }
        if (a == null) json(ex, fail("0"));
        else if (a.facebookUser) json(ex, fail("3"));
        else if (!a.password.equals(q.get("password"))) json(ex, fail("1"));
        else if (!a.activated) json(ex, fail("4"));
        else {
            if (q.get("reg_id") != null) gcmRegistrations.put(q.get("reg_id"), q.get("dev_id"));
            json(ex, ok(profile(a)));
        }
    }

    private Account connect(String service, String id, Map<String, String> q) {
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (id != null && id.equals("facebook".equals(service) ? a.facebookId : a.googleId)) return a;
            }
        }
        String username = q.get("username") != null ? q.get("username") : service + "_" + id;
        Account a = addAccount(username, null, q.get("email"));
        if ("facebook".equals(service)) a.facebookId = id; else a.googleId = id;
        a.firstName = String.valueOf(q.get("first_name"));
        a.lastName = String.valueOf(q.get("last_name"));
        return a;
    }

    private void like(HttpExchange ex, String albumPk, Map<String, String> q) throws IOException {
        Account a = q.get("token") == null ? null : accountByToken(q.get("token"));
        if (a == null) json(ex, fail("not logged in"));
        else if (!albums.containsKey(albumPk)) json(ex, fail("unknown album"));
        else {
            if ("1".equals(q.get("unlike"))) a.liked.remove(albumPk); else a.liked.add(albumPk);
            json(ex, ok(String.valueOf(a.liked.contains(albumPk))));
        }
    }

    private void description(HttpExchange ex, String pk) throws IOException {
        Album album = albums.get(pk);
        if (album == null) {
            json(ex, fail("unknown album"));
            return;
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("description", album.description);
        fields.addProperty("unique_id", album.uniqueId);
        fields.addProperty("share_image", "http://www.server.example/store/stickers/share-" + album.pk + ".png");
        fields.addProperty("origin_id", album.uniqueId);
        JsonObject author = new JsonObject();
        if (album.authorPk != null) author.addProperty("user_pk", Integer.parseInt(album.authorPk));
        fields.add("author", author);
        JsonObject albumJson = new JsonObject();
        albumJson.addProperty("pk", Integer.parseInt(album.pk));
        albumJson.add("fields", fields);
        int likes = 0;
        synchronized (accounts) {
            for (Account a : accounts.values()) if (a.liked.contains(album.pk)) likes++;
        }
        JsonObject data = new JsonObject();
        data.add("album", albumJson);
        data.addProperty("rank", 1);
        data.addProperty("play_count", requests("www.server.example/reports/api/albumPlayed").size());
        data.addProperty("likes_count", likes);
        data.addProperty("price", 0.0);
        data.addProperty("is_free", true);
        data.addProperty("is_public", true);
        data.addProperty("show_fullscreen_ads", album.fullscreenAds);
        data.addProperty("show_in_game_ads", album.inGameAds);
        data.addProperty("id", Integer.parseInt(album.pk));
        JsonObject o = new JsonObject();
        o.add("data", data);
        json(ex, o);
    }

    private JsonObject publishOptions() {
        JsonObject d = new JsonObject();
        d.addProperty("map_key", "yek-pam");
        d.addProperty("hash", "hash");
        d.add("languages", idTitles("English", "Italiano"));
        d.add("age_groups", idTitles("3-5", "6-8"));
        d.add("categories", idTitles("Travel", "Math"));
        d.add("coverTypes", idTitles("Plain"));
        JsonArray tiers = new JsonArray();
        JsonObject tier = new JsonObject();
        tier.addProperty("id", 1);
        tier.addProperty("title", "Tier 1");
        tier.addProperty("price", 0.99);
        tiers.add(tier);
        d.add("price_tiers", tiers);
        JsonArray paths = new JsonArray();
        JsonObject bucket = new JsonObject();
        bucket.addProperty("id", "publish_bucket");
        bucket.addProperty("title", "standin-bucket");
        paths.add(bucket);
        d.add("paths", paths);
        return d;
    }

    private JsonArray idTitles(String... titles) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < titles.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("title", titles[i]);
            o.addProperty("description", titles[i]);
            a.add(o);
        }
        return a;
    }

    private void uploaded(HttpExchange ex, Map<String, String> q) throws IOException {
        Account a = q.get("token") == null ? null : accountByToken(q.get("token"));
        if (a == null) {
            json(ex, fail("not logged in"));
            return;
        }
        String pk = null;
        for (String key : new String[]{"album_store_id", "storePk", "store_pk", "pk", "album_id"}) {
            if (q.get(key) != null && albums.containsKey(q.get(key))) pk = q.get(key);
        }
        Album album = pk != null ? albums.get(pk) : null;
        if (album == null) {
            synchronized (this) {
                pk = String.valueOf(nextPk++);
            }
            album = addAlbum(pk, null, null, String.valueOf(a.userPk), false, false, null);
        }
        album.params.putAll(q);
        album.params.remove("token");
        for (Map.Entry<String, String> e : q.entrySet()) {
            String key = e.getKey().toLowerCase();
            if (key.equals("name") || key.endsWith("_name") && key.contains("album")) album.name = e.getValue();
            if (key.contains("description")) album.description = e.getValue();
            if (key.contains("directory") || key.contains("folder")) album.directory = e.getValue();
        }
        if (q.get("unique_id") != null) album.uniqueId = q.get("unique_id");
        album.archive = archiveOf(album);
        json(ex, ok(album.pk));
    }

    /** The .ttb the S3 stand-in wrote under <s3.stub.dir>/<bucket>/<album directory>/. */
    private File archiveOf(Album album) {
        String dir = System.getProperty("s3.stub.dir");
        if (dir == null || album.directory == null) return album.archive;
        File[] buckets = new File(dir).listFiles();
        if (buckets == null) return album.archive;
        for (File bucket : buckets) {
            File[] files = new File(bucket, album.directory).listFiles((d, n) -> n.endsWith(".ttb"));
            if (files != null && files.length > 0) return files[0];
        }
        return album.archive;
    }

    private Album albumByUniqueId(String uniqueId) {
        synchronized (albums) {
            for (Album a : albums.values()) if (a.uniqueId.equals(uniqueId)) return a;
        }
        return null;
    }

    /** Account / Profile fields as the client's Account (and Profile) read them; liked albums and the albums it authored included. */
    private JsonObject profile(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("username", a.username);
        o.addProperty("picture", "");
        o.addProperty("first_name", a.firstName);
        o.addProperty("last_name", a.lastName);
        o.addProperty("bio", "");
        o.addProperty("cover_photo", "");
        o.addProperty("rank", 0);
        o.addProperty("plays_count", 0);
        o.addProperty("old_token", "old-" + a.userPk);
        o.addProperty("new_token", "new-" + a.userPk);
        o.addProperty("user_pk", a.userPk);
        o.addProperty("token", a.token);
        o.addProperty("facebook_id", a.facebookId == null ? 0L : Long.parseLong(a.facebookId.replaceAll("\\D", "0")));
        JsonArray liked = new JsonArray();
        synchronized (a.liked) {
            for (String pk : a.liked) liked.add(pk);
        }
        o.add("liked_albums", liked);
        JsonArray games = new JsonArray();
        synchronized (albums) {
            for (Album album : albums.values()) {
                if (!String.valueOf(a.userPk).equals(album.authorPk)) continue;
                JsonObject game = new JsonObject();
                game.addProperty("pk", Integer.parseInt(album.pk));
                game.addProperty("thumbnail", "http://www.server.example/store/stickers/album-" + album.pk + "-thumb.png");
                games.add(game);
            }
        }
        o.add("games", games);
        return o;
    }

    private JsonObject ok(Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        if (data instanceof JsonObject) o.add("data", (JsonObject) data);
        else if (data instanceof JsonArray) o.add("data", (JsonArray) data);
        else o.addProperty("data", String.valueOf(data));
        return o;
    }

    private JsonObject fail(String reason) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("data", reason);
        return o;
    }

    private void json(HttpExchange ex, JsonObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private void html(HttpExchange ex, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setRGB(x, y, seed ^ (x * 16 + y) * 0x10101);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                map.put(k, v);
            }
        }
        return map;
    }

    /** Runs the stand-in on its own: java -Djdk.net.hosts.file=... com.alvovan.standin.StandInServer */
    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        System.out.println("stand-in server on " + server.getAddress() + " ports 80/443; hosts file "
                + System.getProperty("jdk.net.hosts.file"));
        Thread.currentThread().join();
    }
}
