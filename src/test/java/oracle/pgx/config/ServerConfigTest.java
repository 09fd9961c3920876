/*
 * Checks how ServerConfig parses JSON maps and properties: which values come from defaults, how
 * relative paths resolve, which inputs are rejected and how array fields are split. Each test
 * builds its raw map with ConfigParser.parseRaw, the same way a config file is read.
 */
package oracle.pgx.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class ServerConfigTest {

    private static Map<String, Object> raw(String json) throws IOException {
        return ConfigParser.parseRaw(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A rejection must be an IllegalArgumentException whose message names the offending key or
     * field, since the parsers and validate put that name in their messages.
     */
    private static void assertRejected(String name, ThrowingRunnable parse) {
        String message = assertThrows(IllegalArgumentException.class, parse).getMessage();
        assertTrue(message, message.contains(name));
    }

    @Test
    public void defaultsAreKeptApartAndLeftOutOfToString() throws IOException {
        ServerConfig config = ServerConfig.parse(raw("{\"enable_tls\": false, \"port\": 8080}"), true, null);
        assertEquals(Integer.valueOf(8080), config.getPort());
        assertEquals("/", config.getContextPath());
        assertTrue(config.hasDefaultValue(ServerConfig.Field.CONTEXT_PATH));
        assertFalse(config.hasDefaultValue(ServerConfig.Field.PORT));
        // toString holds only the fields given explicitly, so context_path is absent; comparing
        // the parsed maps ignores key order and spacing.
        assertEquals(raw("{\"enable_tls\": false, \"port\": 8080}"), raw(config.toString()));
    }

    @Test
    public void relativePathsResolveAgainstTheConfigFolder() throws IOException {
        // Both TLS files are given, so validate passes with enable_tls left at its default.
        ServerConfig config = ServerConfig.parse(raw("{\"server_cert\": \"s.pem\", \"server_private_key\": \"/k/s.key\", "
                + "\"ca_certs\": [\"ca.pem\"]}"), true, "/etc/pgx");
        assertEquals(Paths.get("/etc/pgx/s.pem").toString(), config.getServerCert());
        assertEquals(Paths.get("/k/s.key").toString(), config.getServerPrivateKey());
        // The authorization default is also relative and resolves against the folder, while
        // ca_certs items stay as written.
        assertEquals(Paths.get("/etc/pgx/server.auth.conf").toString(), config.getAuthorization());
        assertEquals(Collections.singletonList("ca.pem"), config.getCaCerts());
    }

    @Test
    public void unknownKeysWrongTypesAndMissingTlsFilesAreRejected() throws IOException {
        Map<String, Object> unknownKey = raw("{\"enable_tls\": false, \"foo\": 1}");
        assertRejected("foo", () -> ServerConfig.parse(unknownKey, true, null));
        // Without strict, the unknown key is dropped and port keeps its default of 7007.
        assertEquals(Integer.valueOf(7007), ServerConfig.parse(unknownKey, false, null).getPort());
        assertRejected("port", () -> ServerConfig.parse(raw("{\"enable_tls\": false, \"port\": \"abc\"}"), true, null));
        // enable_tls is left out, yet a missing server_cert still fails, so TLS is on by default.
        assertRejected("server_cert", () -> ServerConfig.parse(raw("{\"server_private_key\": \"k\"}"), true, null));
        assertRejected("server_private_key", () -> ServerConfig.parse(raw("{\"server_cert\": \"c\"}"), true, null));
    }

    @Test
    public void propertiesSplitListFields() {
        Properties properties = new Properties();
        properties.setProperty("enable_tls", "false");
        properties.setProperty("port", "8080");
        properties.setProperty("ciphers", "A, B");
        // Properties parsing passes no parent folder, so the authorization default stays relative;
        // "A, B" splits on the comma and the spaces around it.
        ServerConfig config = ServerConfig.parse(properties, true);
        assertEquals(Arrays.asList("A", "B"), config.getCiphers());
        assertEquals(Integer.valueOf(8080), config.getPort());
        assertEquals("server.auth.conf", config.getAuthorization());
    }
}
