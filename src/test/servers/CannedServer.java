/*
 * Test helper: an HTTPS server on 127.0.0.1:443 that gives every request one fixed reply, for the
 * error paths that a working server never takes (another ticket, a redirect, a 200 to a Range).
 *   java src/test/servers/CannedServer.java KEYSTORE.p12 PASSWORD STATUS BODY [NAME=VALUE ...]
 * It prints "ready" once it listens, then each request's body once answered, and stops when its
 * standard input closes.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CannedServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] body = args[3].getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (int i = 4; i < args.length; i++) {
                String[] header = args[i].split("=", 2);
                exchange.getResponseHeaders().set(header[0], header[1]);
            }
            exchange.sendResponseHeaders(Integer.parseInt(args[2]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(request.replace('\n', ' '));
            System.out.flush();
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() >= 0) {
        }
        server.stop(0);
    }
}
