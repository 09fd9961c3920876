package oracle.pgx.config;

/**
 * One admitted client: its certificate's subject DN, and whether it is an admin.
 */
public class ServerAuthItemConfig {
    private String dn;
    private boolean admin;

    public String getDn() {
        return dn;
    }

    public boolean isAdmin() {
        return admin;
    }
}
