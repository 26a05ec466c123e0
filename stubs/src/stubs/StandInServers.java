package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * Stand-in for the servers the app reaches, which can't be had here: the mirror hosts
 * (http://mirrorN.example/.../previews/NAME.png and .../skins/NAME.png) and the config server
 * (https://config.example/mcssrv.json). Two proxies on 127.0.0.1, set as this JVM's
 * http.proxyHost/Port and https.proxyHost/Port, so the app's host names stay. Files are served
 * from this folder: previews/, skins/ and mcssrv.json; anything else gets 404. The HTTPS proxy
 * answers CONNECT, then TLS with a certificate for config.example made at start and put in a trust
 * store that this JVM uses (javax.net.ssl.trustStore).
 */
public class StandInServers {
    private static final String PASSWORD = "changeit";
    private static boolean started = false;

    /**
     * Starts the servers and points this JVM at them, once per class loader.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("config.example")
                .addSubjectAlternativeName("config.example")
                .build();
        File trustStore = File.createTempFile("stand-in", ".p12");
        trustStore.deleteOnExit();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("config.example", certificate.certificate());
        try (OutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = serve(request.getRequestLine());
                System.out.println("stand-in: " + request.getRequestLine() + " -> " + response.getStatus());
                return response;
            }

            /** Tells the HTTPS proxy to begin TLS once a CONNECT is answered. */
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        MockWebServer http = new MockWebServer();
        http.setDispatcher(dispatcher);
        http.start();
        MockWebServer https = new MockWebServer();
        https.setDispatcher(dispatcher);
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        https.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
        started = true;
    }

    /**
     * @param requestLine like "GET http://mirror1.example/mcboys/previews/006914.png HTTP/1.1"
     */
    private static MockResponse serve(String requestLine) {
        if (requestLine.startsWith("CONNECT ")) {
            return new MockResponse();
        }
        String target = requestLine.split(" ")[1];
        String name = target.substring(target.lastIndexOf('/') + 1);
        String folder = target.contains("/previews/") ? "previews" : target.contains("/skins/") ? "skins" : "";
        File file = new File(new File("stubs", folder), name);
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            return new MockResponse()
                    .setHeader("Content-Type", name.endsWith(".json") ? "application/json" : "image/png")
                    .setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
