/*
 * Stub of the app maker's three HTTPS servers, which can't be had here, for the tests and the
 * start on this machine (stubs/hosts maps their names to 127.0.0.1):
 *   downloads.example        GET  /models/gigaam-v2/<file>     files of a folder, "Range: bytes=N-" -> 206
 *   feedback-service.example POST /api/feedback                 stores each message once per ticket
 *   apps.vendor.example      GET  /studio/updates/<slug>.json   the file <slug>.json of a folder
 * Run on its own (the TLS handshake fails inside the Robolectric JVM):
 *   java stubs/VendorServer.java KEYSTORE.p12 PASSWORD MODELS_DIR UPDATES_DIR FEEDBACK_FILE [PORT]
 * It prints "ready" once it listens, and stops when its standard input closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Set<String> tickets = new HashSet<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        Path models = Path.of(args[2]), updates = Path.of(args[3]), feedback = Path.of(args[4]);
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 443;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/models/gigaam-v2/", exchange -> model(exchange, models));
        server.createContext("/studio/updates/", exchange -> file(exchange, updates));
        server.createContext("/api/feedback", exchange -> feedback(exchange, feedback));
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) {
        }
        server.stop(0);
    }

    private static Path child(HttpExchange exchange, Path folder) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.isEmpty() || name.startsWith(".") ? null : folder.resolve(name);
    }

    private static void model(HttpExchange exchange, Path folder) throws IOException {
        Path file = child(exchange, folder);
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = Files.size(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        long from = matcher != null && matcher.matches() ? Long.parseLong(matcher.group(1)) : 0;
        if (from >= length && from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(exchange, 416, new byte[0]);
            return;
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == from ? -1 : length - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    private static void file(HttpExchange exchange, Path folder) throws IOException {
        Path file = child(exchange, folder);
        if (file == null || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, Files.readAllBytes(file));
    }

    /** Accepts a message with a ticket, a known category and some text; a repeated ticket is stored once. */
    private static synchronized void feedback(HttpExchange exchange, Path log) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, new byte[0]);
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String ticket = field(body, "ticket"), category = field(body, "category"), message = field(body, "message");
        if (ticket == null || ticket.isEmpty() || message == null || message.isBlank()
                || !("problem".equals(category) || "suggestion".equals(category))) {
            send(exchange, 400, "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean fresh = tickets.add(ticket);
        if (fresh) {
            Files.writeString(log, body.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, fresh ? 201 : 200, ("{\"ticket\":\"" + ticket + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The string value of a top-level field of a flat JSON object, with its escapes undone. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return null;
        String raw = matcher.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 == raw.length()) {
                out.append(c);
                continue;
            }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
