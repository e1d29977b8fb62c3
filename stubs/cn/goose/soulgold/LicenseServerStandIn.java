/*
 * Stand-in for the activation servers (DeviceLicense.endpoints), which can't be reached here: a
 * JDK HttpsServer on 127.0.0.1 (a free port) that refuses every request with HTTP 403 and
 * {"error": …, "code": …}, or, for the paths a test puts in unavailable, with HTTP 503 (a server
 * that is down, which sends the client on to its next endpoint). It issues nothing: no receipt,
 * no module. Its certificate is
 * self-signed, made when the server starts (the JDK's keytool, for 127.0.0.1), so only a client
 * that trusts it can connect: trustingSocketFactory() gives a socket factory that trusts this
 * certificate alone, for a test to set as the HttpsURLConnection default. DeviceLicense reads the
 * address for its endpoints from the system property debug.goose.license (each endpoint becomes
 * that address plus the endpoint without "https://"); url() is the value to set there. The paths
 * asked for are kept in requests, in order.
 */
package cn.goose.soulgold;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class LicenseServerStandIn implements AutoCloseable {
    public static final String REFUSAL = "{\"error\":\"激活码无效或已被使用\",\"code\":\"invalid_code\"}";
    public static final String BUSY = "{\"error\":\"服务繁忙\"}";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final KeyStore keys;
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final Set<String> unavailable = ConcurrentHashMap.newKeySet();

    public LicenseServerStandIn() throws IOException, GeneralSecurityException, InterruptedException {
        keys = selfSignedKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::refuse);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Socket factory that trusts this server's certificate and no other. */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
        try {
            trust.load(null, null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        trust.setCertificateEntry("standin", keys.getCertificate("standin"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        boolean down = unavailable.contains(path);
        byte[] body = (down ? BUSY : REFUSAL).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(down ? 503 : 403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static KeyStore selfSignedKeyStore() throws IOException, GeneralSecurityException, InterruptedException {
        File dir = Files.createTempDirectory("license-standin").toFile();
        File file = new File(dir, "keys.p12");
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASSWORD);
            }
            return ks;
        } finally {
            file.delete();
            dir.delete();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
