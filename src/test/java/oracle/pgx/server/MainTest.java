/*
 * Launches Main in a child JVM with this JVM's java binary and class path, passing the webapp
 * folder and config file as a user would. It then checks the child over HTTP or by its exit
 * status.
 */
package oracle.pgx.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Runs Main in a child JVM, as a user starts it.
 */
public class MainTest {

    private static Process main(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO().start();
    }

    @Test
    public void servesTheWebappOverHttp() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; the socket closes at once so the child
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = File.createTempFile("server", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("{\"enable_tls\": false, \"port\": " + port + ", \"context_path\": \"/app\"}").getBytes(StandardCharsets.UTF_8));
        Process main = main("stubs/webapp", conf.getPath());
        try {
            URL page = new URL("http://localhost:" + port + "/app/index.html");
            // The child needs time to start, so connection refusals are retried every 200 ms, 101
            // tries in all, about 20 seconds, before the last one is thrown.
            for (int tries = 0; ; tries++) {
                try {
                    assertTrue(IOUtils.toString(page, StandardCharsets.UTF_8).contains("webapp stand-in"));
                    return;
                } catch (ConnectException e) {
                    if (tries == 100) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
        } finally {
            // The child is killed even when the check fails, so no server outlives the test.
            main.destroy();
        }
    }

    @Test
    public void printsUsageWithOneArgument() throws Exception {
        // Given only the webapp folder and no config file, Main must exit with status 255.
        assertEquals(255, main("stubs/webapp").waitFor());
    }
}
