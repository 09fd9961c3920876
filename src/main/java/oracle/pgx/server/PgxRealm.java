/*
 * Tomcat realm that maps a username to a principal by matching it against the DN of each
 * authorization entry in the auth config. A match gets the USER role, plus ADMIN when the entry is
 * an admin. getPassword always returns null, and found principals are cached per username.
 */
package oracle.pgx.server;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.config.ServerAuthConfig;
import oracle.pgx.config.ServerAuthItemConfig;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

class PgxRealm extends RealmBase {
    private final ServerAuthConfig conf;
    private final Map<String, Principal> cache;

    PgxRealm(ServerAuthConfig conf) {
        super();
        this.conf = conf;
        cache = new ConcurrentHashMap<>();
    }

    public String getRealmName() {
        return "PGX-Realm";
    }

    public String getAdminRole() {
        return "ADMIN";
    }

    public String getUserRole() {
        return "USER";
    }

    @Override
    protected String getPassword(String username) {
        return null;
    }

    @Override
    protected Principal getPrincipal(String username) {
        Principal principal = cache.get(username);
        // Only hits are cached, so an unknown name returns null and rescans the list on every
        // call. The first matching entry wins because of the break, and a cached principal is kept
        // for the realm's lifetime.
        if (principal == null) {
            for (ServerAuthItemConfig item : conf.getAuthorization()) {
                if (item.getDn().equals(username)) {
                    List<String> roles = new ArrayList<>(2);
                    roles.add(getUserRole());
                    if (item.isAdmin()) {
                        roles.add(getAdminRole());
                    }
                    principal = new GenericPrincipal(username, null, roles);
                    cache.put(username, principal);
                    break;
                }
            }
        }
        return principal;
    }
}
