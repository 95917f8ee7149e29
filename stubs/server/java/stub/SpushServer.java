/*
 * Stand-in for the app's server, not the real one. It answers the form POSTs the app sends to
 * https://<host>/app/spush, for any host name, from 127.0.0.1:443 inside the test JVM. The app
 * reaches it unchanged through JVM settings: -Djdk.net.hosts.file=stubs/server/hosts maps the
 * app's host names to 127.0.0.1 and -Djavax.net.ssl.trustStore trusts the key in -Dstub.keystore.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Call {@link #start()} from each test class's @BeforeClass. It sets up TLS with SunJSSE, which
 * must happen before Robolectric installs Conscrypt for the first test of the JVM.
 */
public final class SpushServer {
    /** Set once a server runs in this JVM; seen by every class loader, unlike a static field. */
    private static final String RUNNING_PROPERTY = "stub.spush.running";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    private SpushServer() {
    }

    /**
     * Starts the server on 127.0.0.1:443 unless one already runs in this JVM. Reads the key store
     * named by -Dstub.keystore (JKS, password changeit) and the data file named by -Dstub.data
     * (default stubs/server/data.json, relative to the working directory).
     */
    public static synchronized void start() {
        if (server != null || System.getProperty(RUNNING_PROPERTY) != null) {
            return;
        }
        try {
            SSLContext tls = tlsContext();
            // Makes SunJSSE initialise its classes now, before Conscrypt is installed.
            tls.createSSLEngine();

            SpushActions actions = new SpushActions(SpushData.load(Path.of(System.getProperty("stub.data", "stubs/server/data.json"))));
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();

            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.createContext("/app/spush", exchange -> handle(exchange, actions, gson));
            https.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "spush-stub");
                thread.setDaemon(true);
                return thread;
            }));
            https.start();
            server = https;
            System.setProperty(RUNNING_PROPERTY, "127.0.0.1:443");
        } catch (BindException e) {
            throw new IllegalStateException("port 443 on 127.0.0.1 is taken by something other than this stand-in", e);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("the server stand-in could not start: " + e, e);
        }
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("stub.keystore");
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("system property stub.keystore (the JKS key store for TLS) is not set");
        }
        KeyStore keys = KeyStore.getInstance("JKS", "SUN");
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, SpushActions actions, Gson gson) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!path.equals("/app/spush") && !path.equals("/app/spush/")) {
                reply(exchange, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "text/plain; charset=utf-8", "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> answer;
            try {
                answer = actions.answer(formFields(body));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain; charset=utf-8", "server stand-in error: " + e);
                return;
            }
            reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer));
        }
    }

    /** Decodes an application/x-www-form-urlencoded body (UTF-8, as Volley sends it). */
    private static Map<String, String> formFields(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
