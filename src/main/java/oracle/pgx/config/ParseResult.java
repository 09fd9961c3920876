package oracle.pgx.config;

import java.util.Map;
import java.util.Set;

/**
 * The value of every field, defaults included, and the fields that took their default.
 */
public class ParseResult<F> {
    private final Map<F, Object> values;
    private final Set<F> defaults;

    ParseResult(Map<F, Object> values, Set<F> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    public Map<F, Object> getValues() {
        return values;
    }

    public Set<F> getDefaults() {
        return defaults;
    }
}
