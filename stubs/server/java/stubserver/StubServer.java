/*
 * Stand-in server for the three sites the app calls at fixed https addresses, none of them
 * reachable here: m.youtube.com (search and video data), i.ytimg.com (thumbnails) and
 * www.yt-download.org (mp3 links). One HTTPS server on 127.0.0.1:443, started inside the JVM that
 * runs the app; the build's hosts file and trust store point the JVM at it. Every answer is
 * computed from the request and catalog.tsv beside this file.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    public static final int PAGE = 10;
    /** The site's own cipher: the steps that turn a stream's s back into its signature. */
    public static final String CIPHER = "w3 r s2";
    private static final char[] PASSWORD = "stubserver".toCharArray();

    private final List<String[]> catalog = new ArrayList<>();
    private HttpsServer server;

    public static StubServer start() throws Exception {
        StubServer stub = new StubServer();
        InputStream data = StubServer.class.getResourceAsStream("catalog.tsv");
        BufferedReader reader = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                stub.catalog.add(line.split("\t"));
            }
        }
        reader.close();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-server/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        stub.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        stub.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        stub.server.createContext("/", stub);
        stub.server.setExecutor(Executors.newFixedThreadPool(4));
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The signature a stream's address needs; the watch page hands it out scrambled as s. */
    public static String signature(String id, String itag) {
        return String.format("%08X.%s%s", (id + itag).hashCode(), itag, id);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (host.equals("m.youtube.com") && path.equals("/results")) {
                send(exchange, 200, "application/json", ")]}'" + results(query));
            } else if (host.equals("m.youtube.com") && path.equals("/watch") && find(query.get("v")) != null) {
                send(exchange, 200, "application/json", ")]}'" + watch(query.get("v")));
            } else if (host.equals("i.ytimg.com") && path.matches("/vi/[^/]+/mqdefault\\.jpg")) {
                send(exchange, 200, "image/jpeg", thumbnail(path.split("/")[2]));
            } else if (host.equals("www.yt-download.org") && path.startsWith("/api-console/audio/")
                    && find(path.substring("/api-console/audio/".length())) != null) {
                send(exchange, 200, "text/html", audio(path.substring("/api-console/audio/".length())));
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** A first page for q, or the next page for a continuation token. */
    private String results(Map<String, String> query) throws JSONException {
        String q;
        int offset = 0;
        if ("1".equals(query.get("action_continuation"))) {
            String token = new String(Base64.getUrlDecoder().decode(query.get("ctoken")), StandardCharsets.UTF_8);
            offset = Integer.parseInt(token.substring(0, token.indexOf(':')));
            q = token.substring(token.indexOf(':') + 1);
        } else {
            q = query.get("q") == null ? "" : query.get("q");
        }
        List<String[]> found = new ArrayList<>();
        for (String[] video : catalog) {
            boolean all = true;
            // A video matches only when its title contains every space-separated word of q,
            // ignoring case, and matches keep catalog order, unlike the site's ranked search. An
            // empty q matches every video, since "".split(" ") gives one empty word and every
            // title contains it.
            for (String word : q.toLowerCase(Locale.ROOT).split(" ")) {
                all &= video[2].toLowerCase(Locale.ROOT).contains(word);
            }
            if (all) {
                found.add(video);
            }
        }
        JSONArray contents = new JSONArray();
        for (int i = offset; i < Math.min(offset + PAGE, found.size()); i++) {
            String[] video = found.get(i);
            contents.put(new JSONObject()
                    .put("item_type", "compact_video")
                    .put("encrypted_id", video[0])
                    .put("title", runs(video[2]))
                    .put("length", runs(length(Integer.parseInt(video[1])))));
        }
        JSONObject page = new JSONObject().put("contents", contents);
        if (offset + PAGE < found.size()) {
            String next = (offset + PAGE) + ":" + q;
            page.put("continuations", new JSONArray().put(new JSONObject()
                    .put("item_type", "next_continuation_data")
                    .put("continuation", Base64.getUrlEncoder().encodeToString(next.getBytes(StandardCharsets.UTF_8)))
                    .put("click_tracking_params", Integer.toHexString(next.hashCode()))));
        }
        String section = offset == 0 ? "search_results" : "continuation_contents";
        return new JSONObject().put("content", new JSONObject().put(section, page)).toString();
    }

    /** Three formats: one with its signature in the address, two signed through s (with and without sp). */
    private String watch(String id) throws JSONException {
        String[][] formats = {
                {"18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", null},
                {"22", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", "sig"},
                {"43", "video/webm; codecs=\"vp8.0, vorbis\"", ""}};
        StringBuilder map = new StringBuilder();
        for (String[] format : formats) {
            String url = "https://m.youtube.com/videoplayback?v=" + id + "&itag=" + format[0];
            String entry = "itag=" + format[0] + "&type=" + encode(format[1]);
            if (format[2] == null) {
                entry += "&url=" + encode(url + "&signature=" + signature(id, format[0]));
            } else {
                entry += "&url=" + encode(url) + "&s=" + encode(scramble(signature(id, format[0])));
                if (!format[2].isEmpty()) {
                    entry += "&sp=" + format[2];
                }
            }
            map.append(map.length() == 0 ? "" : ",").append(entry);
        }
        return new JSONObject().put("content", new JSONObject().put("swfcfg", new JSONObject()
                .put("args", new JSONObject().put("url_encoded_fmt_stream_map", map.toString())))).toString();
    }

    /** The inverse of CIPHER: two characters put in front, reversed, then the first and fourth swapped. */
    private static String scramble(String signature) {
        // The scramble here is fixed, whereas the site's changes with its player code. For
        // example, "abc" becomes "xyabc", is reversed to "cbayx" and then swapped to "ybacx", and
        // CIPHER runs those steps backwards.
        char[] chars = new StringBuilder("xy" + signature).reverse().toString().toCharArray();
        char first = chars[0];
        chars[0] = chars[3];
        chars[3] = first;
        return new String(chars);
    }

    private String audio(String id) {
        StringBuilder html = new StringBuilder("<html><body><h1>" + find(id)[2] + "</h1>\n");
        for (int bitrate : new int[]{320, 256, 192, 128}) {
            String token = Integer.toHexString((id + bitrate).hashCode());
            html.append("<a class=\"download\" href=\"https://www.yt-download.org/download/").append(id)
                    .append("/mp3/").append(bitrate).append("/").append(token).append("\">MP3 ")
                    .append(bitrate).append(" kbps</a>\n");
        }
        return html.append("</body></html>").toString();
    }

    /** A solid colour made from the id. */
    private static byte[] thumbnail(String id) throws IOException {
        // The image keeps the 320 by 180 size of the site's mqdefault images, but its one colour
        // is the low 24 bits of id.hashCode(), so a given id always gets the same image.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(id.hashCode() & 0xFFFFFF);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private String[] find(String id) {
        for (String[] video : catalog) {
            if (video[0].equals(id)) {
                return video;
            }
        }
        return null;
    }

    private static JSONObject runs(String text) throws JSONException {
        return new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", text)));
    }

    private static String length(int seconds) {
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                query.put(equals < 0 ? pair : pair.substring(0, equals),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
