// Stand-in for the app's update server (the outside host behind the default update address),
// written from its callers TimerUpdateClient and validateTimerRelease. It serves, over HTTPS on
// this machine only, /latest.json describing the APK it is given (size and SHA-256 computed from
// the file at each request) and the APK itself. The first start makes a self-signed certificate
// for localhost with the JDK's keytool and a trust store holding it, for the app's JVM to trust.
//
//   java stubs/UpdateServer.java APK APPLICATION_ID VERSION_CODE VERSION_NAME MIN_SDK [PORT [DIR]]
//
// PORT defaults to 8443, DIR (keys and trust store) to target/update-stub.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: java stubs/UpdateServer.java APK APPLICATION_ID VERSION_CODE VERSION_NAME MIN_SDK [PORT [DIR]]");
            System.exit(2);
        }
        Path apk = Path.of(args[0]);
        String applicationId = args[1];
        long versionCode = Long.parseLong(args[2]);
        String versionName = args[3];
        int minSdk = Integer.parseInt(args[4]);
        int port = args.length > 5 ? Integer.parseInt(args[5]) : 8443;
        Path dir = Path.of(args.length > 6 ? args[6] : "target/update-stub");
        // The app accepts only names of letters, digits, '_' and '-' ending in .apk.
        String apkPath = "qinghe-" + versionCode + ".apk";

        Path keys = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        if (!Files.exists(keys)) {
            Files.createDirectories(dir);
            Path cert = dir.resolve("server.cer");
            keytool("-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost");
            keytool("-exportcert", "-rfc", "-keystore", keys.toString(), "-storepass", PASSWORD, "-alias", "server", "-file", cert.toString());
            Files.deleteIfExists(trust);
            keytool("-importcert", "-noprompt", "-keystore", trust.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", "server", "-file", cert.toString());
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            try {
                // The app resolves apkPath beside the address it was given, so only the last
                // segment of the path counts.
                if (path.endsWith("/latest.json")) {
                    String json = "{\"applicationId\":" + quote(applicationId) + ",\"versionCode\":" + versionCode
                        + ",\"versionName\":" + quote(versionName) + ",\"minSdk\":" + minSdk
                        + ",\"apkPath\":" + quote(apkPath) + ",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + Files.size(apk) + "}";
                    send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
                } else if (path.endsWith("/" + apkPath)) {
                    send(exchange, "application/vnd.android.package-archive", null, apk);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("serving " + apk + " as " + applicationId + " " + versionCode + " (" + versionName + ") at https://localhost:" + port + "/latest.json");
        System.out.println("trust store for the app's JVM: -Djavax.net.ssl.trustStore=" + trust + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    static void send(HttpExchange exchange, String type, byte[] bytes, Path file) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes != null ? bytes.length : Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) out.write(bytes); else Files.copy(file, out);
        }
    }

    static String sha256(Path file) throws java.io.IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", args));
    }
}
