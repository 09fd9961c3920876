/*
 * Entry point that expects a webapp path and a config file path, exiting with -1 otherwise. It
 * parses the config strictly, passing the file's directory as the parent path, then starts the
 * server and blocks.
 */
package oracle.pgx.server;

import java.io.File;
import java.io.FileInputStream;

import oracle.pgx.config.ServerConfig;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java " + Main.class + " <webapp.war> <server.conf>");
            System.exit(-1);
        }
        File webapp = new File(args[0]);
        ServerConfig config = ServerConfig.parse(new FileInputStream(args[1]), true, new File(args[1]).getAbsoluteFile().getParent());
        new Server(webapp, config).start().await();
    }
}
