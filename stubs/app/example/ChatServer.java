/*
 * Stand-in for the site's server at app.example, which can't be had here. It serves only what the
 * app calls, the chat image download, over HTTPS on 127.0.0.1:443. From the project's root, as
 * root for port 443:
 *     java stubs/app/example/ChatServer.java IMAGE_FOLDER COOKIE
 */
package app.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), args[1]);
    }

    public static HttpsServer start(Path images, String cookie) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/app.example.p12"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/m/chat/api.php", exchange -> {
            try {
                download(exchange, images, cookie);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void download(HttpExchange exchange, Path images, String cookie)
            throws IOException {
        // The client sends all of the site's cookies in one header, split by semicolons.
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (Arrays.stream(cookies.split(";")).map(String::trim).noneMatch(cookie::equals)) {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        // The id is digits only, so it can't name a file outside the image folder.
        String link = "action=download&id=([0-9]+)";
        Path image = images.resolve(query.replaceFirst(link, "$1") + ".jpg");
        if (!query.matches(link) || !Files.isRegularFile(image)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(image);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
