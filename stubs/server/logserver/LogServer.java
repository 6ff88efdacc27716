// Stand-in for the https log server, which can't be had here. It serves one path on localhost, at
// the port it is given (0: a free one), with a self-signed certificate that keytool makes at run
// time and that only this JVM is told to trust. A POSTed body is read as the zip the uploader sends:
// the answer is {"d":true} only when it holds a log.txt entry whose lines could be read, and those
// lines are kept; anything else gets {"d":false}.
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import norrolio.common.logger.AndroidRemoteLogger;

public class LogServer {
    public static final String PATH = "/log";
    private static final char[] PASSWORD = "logserver".toCharArray();
    private static File sKeyStore;

    private final HttpsServer mServer;
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

    public LogServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreTrustedByThisJvm())) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                List<String> lines = "POST".equals(exchange.getRequestMethod()) ? readLog(exchange.getRequestBody()) : null;
                if (lines != null) {
                    mReceived.addAll(lines);
                }
                byte[] reply = ("{\"d\":" + (lines != null) + "}").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        mServer.start();
    }

    public String url() {
        return "https://localhost:" + mServer.getAddress().getPort() + PATH;
    }

    /** Every line received so far, oldest first */
    public List<String> received() {
        return mReceived;
    }

    public void stop() {
        mServer.stop(0);
    }

    private static List<String> readLog(InputStream body) {
        try {
            ZipInputStream zip = new ZipInputStream(body);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (AndroidRemoteLogger.LOG_FILE_NAME.equals(entry.getName())) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8));
                    List<String> lines = new ArrayList<String>();
                    for (String line; (line = reader.readLine()) != null;) {
                        if (!line.isEmpty()) {
                            lines.add(line);
                        }
                    }
                    return lines;
                }
            }
        } catch (IOException e) {
            System.err.println("log server: unreadable upload: " + e);
        }
        return null;
    }

    /** Made once per JVM by keytool; the JVM's default trust is pointed at it. */
    private static synchronized File keyStoreTrustedByThisJvm() throws Exception {
        if (sKeyStore == null) {
            File dir = Files.createTempDirectory("logserver").toFile();
            dir.deleteOnExit();
            File store = new File(dir, "localhost.p12");
            store.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed with exit code " + process.exitValue());
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            sKeyStore = store;
        }
        return sKeyStore;
    }
}
