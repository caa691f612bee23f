// Stand-in for the Instagram API and media hosts, for tests and the start only.
// Run from the project root: java stubs/server/StandInServer.java

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class StandInServer {
    record User(long pk, String username, String password, int colour, String fullName) {}
    record Story(long id, String username, boolean video, int ageMinutes, int width, int height, int colour) {
        boolean live() { return ageMinutes < 1440; }
        long takenAt() { return System.currentTimeMillis() / 1000 - ageMinutes * 60L; }
    }

    static final char[] PASSWORD = "changeit".toCharArray();
    static final Path KEY_STORE = Path.of("target/standin.p12"), TRUST_STORE = Path.of("target/standin-trust.p12");
    static final Pattern REEL = Pattern.compile("/api/v1/feed/user/(\\d+)/reel_media/");
    static final Pattern MEDIA = Pattern.compile("/media/(\\d+)_(n\\.jpg|n\\.mp4|p\\.jpg)");
    static final List<User> users = new ArrayList<>();
    static final Map<String, List<String>> follows = new HashMap<>();
    static final List<Story> stories = new ArrayList<>();
    static final Map<String, User> sessions = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        loadData(Path.of("stubs/server/data.txt"));
        ensureKeyStores();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    static void loadData(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            switch (f[0]) {
                case "user" -> users.add(new User(Long.parseLong(f[1]), f[2], f[3], Integer.parseInt(f[4], 16),
                        line.trim().split("\\s+", 6)[5]));
                case "follows" -> follows.put(f[1], List.of(f).subList(2, f.length));
                case "story" -> stories.add(new Story(Long.parseLong(f[1]), f[2], f[3].equals("video"),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7], 16)));
                default -> throw new IllegalArgumentException("bad line in data file: " + line);
            }
        }
    }

    static void ensureKeyStores() throws Exception {
        Files.createDirectories(Path.of("target"));
        if (!Files.exists(KEY_STORE)) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                    "-alias", "standin", "-dname", "CN=i.instagram.com", "-ext", "SAN=dns:i.instagram.com,dns:www.instagram.com",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650").inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            Files.deleteIfExists(TRUST_STORE);
        }
        if (!Files.exists(TRUST_STORE)) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, PASSWORD);
            trust.setCertificateEntry("standin", KeyStore.getInstance(KEY_STORE.toFile(), PASSWORD).getCertificate("standin"));
            try (OutputStream out = Files.newOutputStream(TRUST_STORE)) { trust.store(out, PASSWORD); }
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(KEY_STORE.toFile(), PASSWORD), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Matcher reel = REEL.matcher(path), media = MEDIA.matcher(path);
            if (method.equals("POST") && path.equals("/api/v1/accounts/login/")) login(ex);
            else if (!method.equals("GET")) notFound(ex);
            else if (path.equals("/api/v1/feed/reels_tray")) reelsTray(ex);
            else if (reel.matches()) reelMedia(ex, Long.parseLong(reel.group(1)));
            else if (path.equals("/web/search/topsearch/")) search(ex);
            else if (media.matches()) media(ex, Long.parseLong(media.group(1)), media.group(2));
            else notFound(ex);
        }
    }

    static void login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        User user = userByName(form.getOrDefault("username", ""));
        if (user == null) { fail(ex, 400, "The username you entered doesn't belong to an account."); return; }
        if (!user.password().equals(form.get("password"))) { fail(ex, 400, "The password you entered is incorrect."); return; }
        String session = randomHex();
        sessions.put(session, user);
        Headers headers = ex.getResponseHeaders();
        headers.add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
        headers.add("Set-Cookie", "ds_user_id=" + user.pk() + "; Path=/");
        headers.add("Set-Cookie", "csrftoken=" + randomHex() + "; Path=/");
        json(ex, 200, "{\"status\":\"ok\",\"logged_in_user\":{\"pk\":" + user.pk() + ",\"username\":" + quote(user.username())
                + ",\"full_name\":" + quote(user.fullName()) + ",\"profile_pic_url\":" + quote(picUrl(user)) + "}}");
    }

    static void reelsTray(HttpExchange ex) throws IOException {
        User me = sessionUser(ex);
        if (me == null) { fail(ex, 403, "login_required"); return; }
        String tray = follows.getOrDefault(me.username(), List.of()).stream().map(StandInServer::userByName)
                .filter(u -> u != null && !liveStories(u).isEmpty())
                .map(u -> "{\"id\":" + u.pk() + ",\"user\":" + shortUser(u) + "}").collect(Collectors.joining(","));
        json(ex, 200, "{\"tray\":[" + tray + "],\"status\":\"ok\"}");
    }

    static void reelMedia(HttpExchange ex, long pk) throws IOException {
        if (sessionUser(ex) == null) { fail(ex, 403, "login_required"); return; }
        User user = userByPk(pk);
        if (user == null) { fail(ex, 404, "User not found"); return; }
        String items = liveStories(user).stream().sorted(Comparator.comparingInt(Story::ageMinutes).reversed())
                .map(StandInServer::item).collect(Collectors.joining(","));
        json(ex, 200, "{\"user\":" + shortUser(user) + ",\"items\":[" + items + "],\"status\":\"ok\"}");
    }

    static String item(Story s) {
        String base = "https://i.instagram.com/media/" + s.id() + "_n.";
        return "{\"id\":" + s.id() + ",\"taken_at\":" + s.takenAt() + ",\"media_type\":" + (s.video() ? 2 : 1)
                + ",\"image_versions2\":{\"candidates\":[{\"url\":" + quote(base + "jpg") + ",\"width\":" + s.width()
                + ",\"height\":" + s.height() + "}]}"
                + (s.video() ? ",\"video_versions\":[{\"url\":" + quote(base + "mp4") + "}]" : "") + "}";
    }

    static void search(HttpExchange ex) throws IOException {
        String query = parseForm(Objects.requireNonNullElse(ex.getRequestURI().getRawQuery(), ""))
                .getOrDefault("query", "").toLowerCase(Locale.ROOT);
        List<User> found = query.isEmpty() ? List.of()
                : users.stream().filter(u -> u.username().toLowerCase(Locale.ROOT).contains(query)).toList();
        StringJoiner list = new StringJoiner(",");
        for (int i = 0; i < found.size(); i++) {
            User u = found.get(i);
            long latest = liveStories(u).stream().mapToLong(Story::takenAt).max().orElse(0);
            list.add("{\"position\":" + i + ",\"user\":{\"pk\":" + u.pk() + ",\"username\":" + quote(u.username())
                    + ",\"full_name\":" + quote(u.fullName()) + ",\"profile_pic_url\":" + quote(picUrl(u))
                    + ",\"latest_reel_media\":" + latest + "}}");
        }
        json(ex, 200, "{\"users\":[" + list + "],\"status\":\"ok\"}");
    }

    static void media(HttpExchange ex, long id, String kind) throws IOException {
        User user = userByPk(id);
        Story story = stories.stream().filter(s -> s.id() == id).findFirst().orElse(null);
        if (kind.equals("p.jpg")) {
            if (user == null) notFound(ex);
            else send(ex, 200, "image/jpeg", jpeg(150, 150, user.colour()));
        } else if (story == null || (kind.equals("n.mp4") && !story.video())) notFound(ex);
        else if (kind.equals("n.mp4")) send(ex, 200, "video/mp4", Files.readAllBytes(Path.of("stubs/server/clip.mp4")));
        else send(ex, 200, "image/jpeg", jpeg(story.width(), story.height(), story.colour()));
    }

    /**
     * Images are flat fills of one colour at the story's size, or 150 by 150 for profile pictures,
     * not real photos.
     */
    static byte[] jpeg(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, colour);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static User sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("sessionid=") && sessions.containsKey(c.substring(10))) return sessions.get(c.substring(10));
            }
        return null;
    }

    static List<Story> liveStories(User u) {
        return stories.stream().filter(s -> s.username().equals(u.username()) && s.live()).toList();
    }

    static User userByName(String name) {
        return users.stream().filter(u -> u.username().equals(name)).findFirst().orElse(null);
    }

    static User userByPk(long pk) { return users.stream().filter(u -> u.pk() == pk).findFirst().orElse(null); }

    static String picUrl(User u) { return "https://i.instagram.com/media/" + u.pk() + "_p.jpg"; }

    static String shortUser(User u) {
        return "{\"pk\":" + u.pk() + ",\"username\":" + quote(u.username()) + ",\"profile_pic_url\":" + quote(picUrl(u)) + "}";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty())
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static void fail(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, "{\"status\":\"fail\",\"message\":" + quote(message) + "}");
    }

    static void notFound(HttpExchange ex) throws IOException { fail(ex, 404, "Not found"); }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
