package oracle.pgx.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads a config from properties keyed like the JSON form; an array field's value is a
 * comma-separated list.
 */
public final class PropertiesConfigParser {

    private PropertiesConfigParser() {
    }

    public static <F extends ConfigField> ParseResult<F> parse(Properties properties, F[] fields, boolean strict) {
        Map<String, Object> raw = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            ConfigField field = ConfigParser.findField(fields, key);
            raw.put(key, field != null && field.isArray() ? Arrays.asList(value.split("\\s*,\\s*")) : value);
        }
        return ConfigParser.parse(raw, fields, strict, null);
    }
}
