package oracle.pgx.config;

import java.util.List;

/**
 * A field of a config, as the parsers see it.
 */
public interface ConfigField {
    /**
     * The key the field is written under.
     */
    String toKey();

    List<String> getKeyAliases();

    /**
     * Keys that hold a single item which stands for a list of that one item.
     */
    List<String> getSingletonListKeyAliases();

    /**
     * The type of the value, or of each item when the field is an array.
     */
    Class<?> getType();

    boolean isRequired();

    boolean isArray();

    /**
     * A relative path value is resolved against the folder of the config file.
     */
    boolean isPath();

    Object getDefaultVal();
}
