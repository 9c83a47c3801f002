package com.dorsalin.sb2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsalin.sb2.boot.ApplicationEntry;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * The whole program on a random port, against PostgreSQL (database sb2_test) and the MQTT broker, with the
 * emulator playing the PLC. Tests talk to it over HTTP as a browser does.
 */
@SpringBootTest(classes = ApplicationEntry.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class WebTestBase {

    protected static final ObjectMapper JSON = new ObjectMapper();

    @LocalServerPort
    protected int port;

    /**
     * Waits until the condition holds, failing after the given seconds.
     */
    protected static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < until, "waited " + seconds + " s in vain");
            Thread.sleep(200);
        }
    }

    protected Browser browser() {
        return new Browser();
    }

    /**
     * A browser session logged in as the first admin.
     */
    protected Browser admin() throws Exception {
        Browser browser = new Browser();
        browser.login("admin", "admin");
        return browser;
    }

    /**
     * One cookie session; redirects are not followed, so tests see them.
     */
    protected class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        public HttpResponse<String> login(String username, String password) throws Exception {
            return postForm("/login", "username", username, "password", password);
        }

        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return send(HttpRequest.newBuilder(uri(path)).GET());
        }

        public JsonNode getJson(String path) throws IOException, InterruptedException {
            return JSON.readTree(send(HttpRequest.newBuilder(uri(path)).header("Accept", "application/json").GET()).body());
        }

        /**
         * A form post with the session's CSRF token; nameValues are name, value, name, value...
         */
        public HttpResponse<String> postForm(String path, String... nameValues) throws IOException, InterruptedException {
            StringJoiner form = new StringJoiner("&");
            form.add("_csrf=" + csrfToken());
            for (int i = 0; i < nameValues.length; i += 2) {
                form.add(encode(nameValues[i]) + "=" + encode(nameValues[i + 1]));
            }
            return send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        }

        /**
         * A JSON post as the pages' scripts make it; the answer is read as JSON.
         */
        public JsonNode postJson(String path, Object body) throws IOException, InterruptedException {
            var response = send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("X-CSRF-TOKEN", csrfToken())
                    .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))));
            return JSON.readTree(response.body());
        }

        /**
         * A post of a body as it is (e.g. an SVG text or JSON that answers with a file), with the CSRF header.
         */
        public HttpResponse<byte[]> postBody(String path, String contentType, String body) throws IOException, InterruptedException {
            return client.send(HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", contentType)
                    .header("X-CSRF-TOKEN", csrfToken())
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        }

        private String csrfToken() throws IOException, InterruptedException {
            return getJson("/csrf").path("value").path("token").asText();
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        private URI uri(String path) {
            return URI.create("http://localhost:" + port + path);
        }

        private String encode(String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
