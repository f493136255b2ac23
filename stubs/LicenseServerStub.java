// Stand-in for the license server, which cannot be had here. It listens on 127.0.0.1 and
// refuses every license key it is sent: HTTP 403 with a message naming the key.
// Start: java stubs/LicenseServerStub.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServerStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String key = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            byte[] answer = ("License key \"" + key + "\" is refused by the license server stand-in.")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("License server stand-in refusing every key on http://127.0.0.1:" + port);
    }
}
