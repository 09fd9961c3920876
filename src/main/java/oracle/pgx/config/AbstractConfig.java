package oracle.pgx.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

public abstract class AbstractConfig {

    /**
     * The default of a field: its value in the JSON resource of the given name on the classpath,
     * when that resource exists and holds the field's key; else the factory default.
     */
    public static Object getDefault(String resource, ConfigField field, Object factoryDefaultVal) {
        try (InputStream is = AbstractConfig.class.getResourceAsStream("/" + resource)) {
            if (is == null) {
                return factoryDefaultVal;
            }
            Map<String, Object> raw = ConfigParser.parseRaw(is);
            return raw.containsKey(field.toKey()) ? raw.get(field.toKey()) : factoryDefaultVal;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when every value is a plain JSON value. A config that holds other objects overrides
     * this.
     */
    public boolean canSerialize() {
        return true;
    }
}
