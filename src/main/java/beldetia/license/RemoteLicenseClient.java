/*
 * Sends a license key to the configured license server in one HTTP POST and treats any answer
 * other than status 200 as a refusal. Every failure, from a malformed URL to a timeout or an
 * interruption, becomes an IOException with a message for the user.
 */
package beldetia.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Talks to the license server.
 */
public class RemoteLicenseClient {

    /**
     * Used both as the connect limit and as the request's response limit.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final String server;

    /**
     * @param server URL of the license server.
     */
    public RemoteLicenseClient(String server) {
        this.server = server;
    }

    /**
     * Sends the license key to the license server.
     *
     * @param licenseKey the license key.
     * @throws IOException when the server does not accept the key (its answer is in the message)
     *         or cannot be reached.
     */
    public void checkConnection(String licenseKey) throws IOException {
        HttpResponse<String> response;
        try {
            // The key is sent as the raw request body. URI.create throws IllegalArgumentException
            // for a malformed server string, which is caught below.
            HttpRequest request = HttpRequest.newBuilder(URI.create(server)).timeout(TIMEOUT)
                    .POST(HttpRequest.BodyPublishers.ofString(licenseKey)).build();
            response = HttpClient.newBuilder().connectTimeout(TIMEOUT).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException("Cannot connect to the license server " + server + ":\n" + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears, before
            // wrapping the exception.
            Thread.currentThread().interrupt();
            throw new IOException("Connection test to " + server + " was interrupted.", e);
        }
        // Any other status, including 204 or an unfollowed redirect, counts as a refusal, and the
        // server's body goes into the message.
        if (response.statusCode() != 200) {
            throw new IOException("The license server answered " + response.statusCode() + ":\n" + response.body());
        }
    }
}
