/*
 * Starts the server in this JVM from the example TLS configs in the test resources and talks to it
 * over HTTPS with clients built from test certificates. start sets a free port and binds to
 * localhost before starting. client reuses ServerConfig.createKeyStore to put a test certificate,
 * its key and the test CA into one JKS file, and builds both the key and the trust managers from
 * it.
 */
package oracle.pgx.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import oracle.pgx.config.ConfigParser;
import oracle.pgx.config.ServerConfig;

import org.apache.catalina.Engine;
import org.apache.catalina.realm.GenericPrincipal;
import org.junit.Test;

public class ServerTest {
    private static final String RES = "src/test/resources";
    private int port;

    /**
     * Starts the stand-in webapp with an example config from the test resources, on a free port of
     * this machine only.
     */
    private Server start(String conf) throws Exception {
        Map<String, Object> raw = ConfigParser.parseRaw(new FileInputStream(RES + "/" + conf));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        raw.put("port", port);
        // RES as the parent folder makes the example's relative certificate and key paths point
        // into the test resources.
        Server server = new Server(new File("stubs/webapp"), ServerConfig.parse(raw, true, RES)).init();
        ((Engine) server.getContext().getParent().getParent()).getService().findConnectors()[0].setProperty("address", "localhost");
        return server.start();
    }

    /**
     * A TLS client that trusts the test CA and, when asked, presents the named test certificate.
     */
    private static SSLSocketFactory client(String name, boolean presentCertificate) throws Exception {
        Map<String, Object> raw = new HashMap<>();
        raw.put("server_cert", name + ".pem");
        raw.put("server_private_key", name + ".key");
        // ca_certs items are not resolved against the parent folder, so the CA path carries RES
        // itself, while the certificate and key names do not.
        raw.put("ca_certs", Collections.singletonList(RES + "/ca.pem"));
        File file = File.createTempFile(name, ".jks");
        file.deleteOnExit();
        char[] password = "secret".toCharArray();
        // The store holds the named certificate and key under the alias name, and the CA under
        // ca_1.
        ServerConfig.parse(raw, true, RES).createKeyStore(file.getPath(), name, "secret");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream is = new FileInputStream(file)) {
            keyStore.load(is, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // With no key managers, the client presents no certificate when the server asks for one.
        context.init(presentCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private int get(SSLSocketFactory client) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/index.html").openConnection();
        connection.setSSLSocketFactory(client);
        return connection.getResponseCode();
    }

    @Test
    public void servesOverHttpsToAClientTrustingTheCa() throws Exception {
        Server server = start("tls.conf");
        try {
            assertEquals(200, get(client("user", false)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void admitsOnlyListedClientCertificates() throws Exception {
        Server server = start("client-auth.conf");
        try {
            assertEquals(200, get(client("user", true)));
            // This certificate is signed by the same CA, so the handshake passes, but it is not an
            // admitted client, so the request gets 401.
            assertEquals(401, get(client("server", true)));
            // Without a client certificate, the connection fails before any HTTP status, so
            // client-auth.conf requires one.
            assertThrows(IOException.class, () -> get(client("user", false)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void realmGivesRolesFromTheAuthorizationFile() throws Exception {
        ServerConfig config = ServerConfig.parse(new FileInputStream(RES + "/client-auth.conf"), true, RES);
        PgxRealm realm = new PgxRealm(config.parseAuthConfig());
        // A listed non-admin DN gets only USER, an admin gets ADMIN and USER, and an unlisted DN
        // gets no principal.
        assertArrayEquals(new String[] {"USER"}, ((GenericPrincipal) realm.getPrincipal("CN=user")).getRoles());
        assertArrayEquals(new String[] {"ADMIN", "USER"}, ((GenericPrincipal) realm.getPrincipal("CN=admin")).getRoles());
        assertNull(realm.getPrincipal("CN=localhost"));
    }
}
