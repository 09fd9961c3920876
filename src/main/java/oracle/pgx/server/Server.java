/*
 * Embeds Tomcat to serve the given webapp under the configured context path and port. init may run
 * only once (a second call throws). It creates a temporary base directory that a shutdown hook
 * removes, sets up the context and connector, and, when TLS is on, builds a keystore there and
 * optionally enables client-certificate authentication through PgxRealm. start runs init if needed
 * and then starts Tomcat; await blocks on the Tomcat server, and stop shuts it down.
 */
package oracle.pgx.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;
import java.util.regex.Pattern;

import oracle.pgx.config.ServerConfig;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {
    private static final Logger LOG = LoggerFactory.getLogger(Server.class);

    private final Tomcat tomcat;
    private final Context context;
    private final ContextConfig contextConfig;
    private final File webapp;
    private final ServerConfig config;
    /**
     * Set at the end of init; start checks it, so calling start alone still initializes, while a
     * second explicit init throws.
     */
    private boolean initialized;

    static {
        // disallow unsafe TLS renegotiation
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
    }

    public Server(File webapp, ServerConfig config) {
        this.webapp = webapp;
        this.config = config;
        tomcat = new Tomcat();
        context = new StandardContext();
        contextConfig = new ContextConfig();
        initialized = false;
    }

    public Server init() throws InitializationException {
        if (initialized) {
            throw new IllegalStateException("already initialized");
        }
        // These are JVM-wide system properties, so the configured version (TLSv1.2 by default)
        // applies to every outbound TLS client in the process, not only to this server.
        System.setProperty("jdk.tls.client.protocols", config.getTlsVersion());
        System.setProperty("https.protocols", config.getTlsVersion());
        File appBase;
        try {
            // A fresh directory for each run holds Tomcat's work files and, with TLS on, the
            // generated keystore and web.xml; the hook deletes it at JVM exit and only logs a
            // failure.
            appBase = Files.createTempDirectory("pgx_server").toFile();
        } catch (IOException e) {
            throw new InitializationException(e);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                FileUtils.deleteDirectory(appBase);
            } catch (IOException e) {
                LOG.warn("could not delete {}", appBase, e);
            }
        }));
        tomcat.setBaseDir(appBase.getAbsolutePath());
        tomcat.getHost().setAppBase(appBase.getAbsolutePath());
        context.setName("pgx");
        String contextPath = config.getContextPath();
        // Tomcat's root context uses the empty path, so both an empty value and "/" become ""; a
        // value such as /pgx is kept as is.
        if (StringUtils.isEmpty(contextPath) || contextPath.equals("/")) {
            contextPath = "";
        }
        context.setPath(contextPath);
        context.setDocBase(webapp.getAbsolutePath());
        StandardJarScanner jarScanner = new StandardJarScanner();
        // With manifest scanning off, Tomcat does not follow Class-Path entries in jar manifests
        // while scanning jars.
        jarScanner.setScanManifest(false);
        context.setJarScanner(jarScanner);
        Connector connector = tomcat.getConnector();
        connector.setPort(config.getPort());
        // Client authentication is checked only inside this branch, so
        // enable_client_authentication has no effect when enable_tls is false.
        if (config.isEnableTls()) {
            // initTls must run first, because the keystore path it returns is reused as the
            // truststore for client authentication.
            String keyStorePath = initTls(connector, appBase);
            if (config.isEnableClientAuthentication()) {
                initClientAuth(connector, appBase, keyStorePath);
            }
        }
        // The listener and context are registered after initClientAuth may have set the default
        // web.xml, so ContextConfig picks it up when the context starts.
        context.addLifecycleListener(contextConfig);
        tomcat.getHost().addChild(context);
        initialized = true;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public Server start() throws InitializationException {
        if (!initialized) {
            // Lets callers skip init: start initializes on first use and wraps Tomcat's
            // LifecycleException in InitializationException.
            init();
        }
        try {
            tomcat.start();
            return this;
        } catch (LifecycleException e) {
            throw new InitializationException(e);
        }
    }

    public Server stop() {
        try {
            tomcat.stop();
            return this;
        } catch (LifecycleException e) {
            // Stop failures surface as an unchecked IllegalStateException, unlike start.
            throw new IllegalStateException(e);
        }
    }

    public Server await() {
        // Blocks the calling thread in Tomcat's server await until it returns; Main relies on this
        // to keep the process alive.
        tomcat.getServer().await();
        return this;
    }

    private String initTls(Connector connector, File appBase) throws InitializationException {
        File keyStore = new File(appBase, "keystore.jks");
        String keyStorePath = keyStore.getAbsolutePath();
        // A new random password on each run, kept only in the connector attributes; this is enough
        // because the keystore is rebuilt at every init.
        String password = UUID.randomUUID().toString();
        String alias = "server_key";
        try {
            config.createKeyStore(keyStorePath, alias, password);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | InvalidKeySpecException e) {
            throw new InitializationException(e);
        }
        // Clears write for everyone, clears read for everyone, then restores read for the owner,
        // which leaves the keystore readable only by its owner.
        keyStore.setWritable(false, false);
        keyStore.setReadable(false, false);
        keyStore.setReadable(true, true);
        LOG.debug("init TLS: keystore = {}, alias = {}", keyStorePath, alias);
        connector.setSecure(true);
        connector.setScheme("https");
        connector.setAttribute("sslProtocol", "TLS");
        connector.setAttribute("sslEnabledProtocols", config.getTlsVersion());
        connector.setAttribute("SSLEnabled", true);
        // Tomcat receives the ciphers as one comma-separated string; for example, a list of A and
        // B becomes "A,B".
        connector.setAttribute("ciphers", String.join(",", config.getCiphers()));
        connector.setAttribute("keystoreFile", keyStorePath);
        connector.setAttribute("keystorePass", password);
        connector.setAttribute("keyAlias", alias);
        return keyStorePath;
    }

    private void initClientAuth(Connector connector, File appBase, String truststore) throws InitializationException {
        try {
            // The realm built from the parsed auth config decides roles for authenticated client
            // DNs in this context.
            PgxRealm realm = new PgxRealm(config.parseAuthConfig());
            context.setRealm(realm);
            File globalWebXml = new File(appBase, "global-web.xml");
            try (
                    InputStream from = Main.class.getResourceAsStream("/auth.xml");
                    OutputStream to = FileUtils.openOutputStream(globalWebXml)
            ) {
                String webXml = IOUtils.toString(from, "UTF-8");
                // Pattern.quote is needed because $, { and } are regex metacharacters; without it
                // the placeholders would not match literally.
                webXml = webXml.replaceAll(Pattern.quote("${USER_ROLE}"), realm.getUserRole());
                webXml = webXml.replaceAll(Pattern.quote("${ADMIN_ROLE}"), realm.getAdminRole());
                webXml = webXml.replaceAll(Pattern.quote("${REALM_NAME}"), realm.getRealmName());
                IOUtils.write(webXml, to, "UTF-8");
            }
            // The rewritten file becomes the default web.xml that ContextConfig applies to the
            // webapp, carrying the same role and realm names the realm reports.
            contextConfig.setDefaultWebXml(globalWebXml.getAbsolutePath());
            LOG.debug("enabling client authentication: truststore = {}", truststore);
            // The truststore is the same keystore file built in initTls, and clientAuth true makes
            // the connector require a client certificate.
            connector.setAttribute("clientAuth", true);
            connector.setAttribute("truststoreFile", truststore);
        } catch (IOException e) {
            throw new InitializationException(e);
        }
    }
}
