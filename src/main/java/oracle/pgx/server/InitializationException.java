package oracle.pgx.server;

/**
 * An exception for problems during initialization of the PGX server.
 */
public class InitializationException extends Exception {

    /**
     * Package-private, so only this package creates it, and always around an underlying cause.
     */
    InitializationException(Throwable cause) {
        super("could not initialize PGX server", cause);
    }
}
