/*
 * Turns a config's JSON key/value map into a typed value for every field and returns a ParseResult
 * that also records which fields fell back to defaults. parse matches each key to a field by its
 * key or aliases through findField. It converts each value with the shared Jackson mapper to the
 * field's type, or to a List of it, and resolves path fields against the config's folder. Defaults
 * go through the same conversion, so a default relative path is resolved too.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.util.JsonUtil;

/**
 * Turns the raw key/value pairs of a config into the typed value of each field.
 */
public final class ConfigParser {

    private ConfigParser() {
    }

    public static Map<String, Object> parseRaw(InputStream is) throws IOException {
        return JsonUtil.OBJECT_MAPPER.readValue(is, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * A missing field takes its default unless it is required. With strict, a key that names no
     * field is an error; without, it is ignored. Relative paths resolve against parentPath unless
     * that is null.
     */
    public static <F extends ConfigField> ParseResult<F> parse(Map<String, Object> raw, F[] fields, boolean strict, String parentPath) {
        Map<F, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String key = entry.getKey();
            F field = findField(fields, key);
            if (field == null) {
                if (strict) {
                    throw new IllegalArgumentException("unknown config key: " + key);
                }
                continue;
            }
            Object value = entry.getValue();
            // A singleton alias holds one item, so "x.pem" under it becomes the list ["x.pem"]
            // before the List conversion.
            if (field.getSingletonListKeyAliases().contains(key)) {
                value = Collections.singletonList(value);
            }
            // If a key and an alias of the same field both appear, the one met last in the map
            // overwrites the other.
            values.put(field, convert(field, value, parentPath));
        }
        Set<F> defaults = new HashSet<>();
        for (F field : fields) {
            if (!values.containsKey(field)) {
                if (field.isRequired()) {
                    throw new IllegalArgumentException("missing required config field: " + field.toKey());
                }
                defaults.add(field);
                // For example, a default of server.auth.conf with parentPath /etc/pgx becomes
                // /etc/pgx/server.auth.conf.
                values.put(field, convert(field, field.getDefaultVal(), parentPath));
            }
        }
        return new ParseResult<>(values, defaults);
    }

    static <F extends ConfigField> F findField(F[] fields, String key) {
        for (F field : fields) {
            if (field.toKey().equals(key) || field.getKeyAliases().contains(key)
                    || field.getSingletonListKeyAliases().contains(key)) {
                return field;
            }
        }
        return null;
    }

    private static Object convert(ConfigField field, Object value, String parentPath) {
        TypeFactory types = JsonUtil.OBJECT_MAPPER.getTypeFactory();
        JavaType type = field.isArray() ? types.constructCollectionType(List.class, field.getType()) : types.constructType(field.getType());
        Object converted;
        try {
            // Jackson coerces compatible input, such as the string "8080" from properties into an
            // Integer, and throws IllegalArgumentException otherwise; the rethrow adds the field
            // key to the message.
            converted = JsonUtil.OBJECT_MAPPER.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("invalid value for config field " + field.toKey() + ": " + value, e);
        }
        if (field.isPath() && converted != null && parentPath != null) {
            // resolve keeps an absolute value as it is: s.pem under /etc/pgx gives /etc/pgx/s.pem,
            // while /k/s.key stays /k/s.key.
            return Paths.get(parentPath).resolve(converted.toString()).toString();
        }
        return converted;
    }
}
