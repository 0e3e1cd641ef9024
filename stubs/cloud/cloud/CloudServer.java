/*
 * Stand-in for the planner's cloud server and web site (planner-cloud.example and
 * planner-site.example, which the hosts file beside this folder points at 127.0.0.1): serves the
 * files of one folder, by URL path, over HTTPS on port 443 and HTTP on port 80, with a
 * Last-Modified header, for GET and HEAD. The certificate is self-signed for both names, made
 * with the JDK's keytool, and this JVM is made to trust it.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class CloudServer {
    // A system property, so that the folder is shared by every class loader of this JVM.
    private static final String ROOT = "cloud.root";

    private CloudServer() {
    }

    /** Serves the files under root from now on; starts the servers once per JVM. */
    public static synchronized void serve(File root) throws Exception {
        boolean running = System.getProperty(ROOT) != null;
        System.setProperty(ROOT, root.getAbsolutePath());
        if (running) {
            return;
        }
        char[] password = "planner".toCharArray();
        File keys = File.createTempFile("cloud", ".p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "planner", "-alias", "cloud",
                "-keyalg", "RSA", "-validity", "2", "-dname", "CN=planner-cloud.example",
                "-ext", "SAN=dns:planner-cloud.example,dns:planner-site.example").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", CloudServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        File file = new File(System.getProperty(ROOT), exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        byte[] body = Files.readAllBytes(file.toPath());
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
