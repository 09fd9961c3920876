package oracle.pgx.config;

import java.util.List;

/**
 * The clients admitted with client authentication, read from the authorization file.
 */
public class ServerAuthConfig {
    private List<ServerAuthItemConfig> authorization;

    public List<ServerAuthItemConfig> getAuthorization() {
        return authorization;
    }
}
