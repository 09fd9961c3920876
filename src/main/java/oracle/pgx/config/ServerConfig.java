/*
 * Holds a parsed server configuration as a map from Field constants to values, plus the set of
 * fields that took their default. The static parse methods pass raw JSON from a stream, an
 * already-read map or Properties to a parser, together with every Field constant and the strict
 * flag, and build the config from the values and defaults it returns. The constructor then calls
 * validate. Typed getters read the shared values map by Field and cast the result. JSON output and
 * toString write only the values that were explicitly set, optionally masking fields flagged
 * sensitive.
 */
package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.pgx.common.util.JsonUtil;

public class ServerConfig extends AbstractServerConfig {

    /**
     * Config fields
     */
    public enum Field implements ConfigField {
        /**
         * Each constant passes, in the constructor's order, its key aliases, singleton-list
         * aliases, value type, required flag, built-in default, and array, path and sensitive
         * flags; for example, PORT is an optional Integer defaulting to 7007 that is neither a
         * list nor a path.
         */
        SERVER_CERT(Collections.emptyList(), Collections.emptyList(), String.class, false, null, false, true, false),
        TLS_VERSION(Collections.emptyList(), Collections.emptyList(), String.class, false, "TLSv1.2", false, false, false),
        /**
         * Declared with type String but flagged as an array, so its default is a list of suite
         * names; getCiphers casts the value to a List, and Server joins it with commas.
         */
        CIPHERS(Collections.emptyList(), Collections.emptyList(), String.class, false,
                Arrays.asList("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                        "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
                        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
                        "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
                        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                        "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_DH_DSS_WITH_AES_128_GCM_SHA256",
                        "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
                        "TLS_DH_DSS_WITH_AES_256_GCM_SHA384", "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384",
                        "TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_DH_DSS_WITH_AES_128_CBC_SHA256",
                        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256",
                        "TLS_DH_DSS_WITH_AES_256_CBC_SHA256", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384",
                        "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DH_DSS_WITH_AES_128_CBC_SHA",
                        "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
                        "TLS_DH_DSS_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA"),
                        true, false, false),
        CONTEXT_PATH(Collections.emptyList(), Collections.emptyList(), String.class, false, "/", false, false, false),
        ENABLE_CLIENT_AUTHENTICATION(Collections.emptyList(), Collections.emptyList(), Boolean.class, false, true, false, false, false),
        /**
         * Also an array field, so its default is an empty list rather than null, and getCaCerts
         * receives a List either way.
         */
        CA_CERTS(Collections.emptyList(), Collections.emptyList(), String.class, false, Collections.<String>emptyList(), true, false, false),
        ENABLE_TLS(Collections.emptyList(), Collections.emptyList(), Boolean.class, false, true, false, false, false),
        PORT(Collections.emptyList(), Collections.emptyList(), Integer.class, false, 7007, false, false, false),
        /**
         * Flagged as a path, like SERVER_CERT and SERVER_PRIVATE_KEY; its default is a bare file
         * name.
         */
        AUTHORIZATION(Collections.emptyList(), Collections.emptyList(), String.class, false, "server.auth.conf", false, true, false),
        SERVER_PRIVATE_KEY(Collections.emptyList(), Collections.emptyList(), String.class, false, null, false, true, false),
        ;

        private final List<String> aliases;
        private final List<String> singletonListAliases;
        private final Class<?> type;
        private final boolean required;
        private final Object defaultVal;
        private final boolean array;
        private final boolean path;
        private final boolean sensitive;

        Field(List<String> aliases, List<String> singletonListAliases, Class<?> type, boolean required, Object factoryDefaultVal, boolean array, boolean path, boolean sensitive) {
            this.aliases = aliases;
            this.singletonListAliases = singletonListAliases;
            this.type = type;
            this.required = required;
            // The stored default comes from AbstractConfig.getDefault, given the name server.json,
            // this constant and the built-in value. Enum constants are built when the class
            // initializes, so this is computed once and stays fixed for the JVM's lifetime.
            defaultVal = AbstractConfig.getDefault("server.json", this, factoryDefaultVal);
            this.array = array;
            this.path = path;
            this.sensitive = sensitive;
        }

        public List<String> getKeyAliases() {
            return aliases;
        }

        public List<String> getSingletonListKeyAliases() {
            return singletonListAliases;
        }

        public Class<?> getType() {
            return type;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isArray() {
            return array;
        }

        public boolean isPath() {
            return path;
        }

        public Object getDefaultVal() {
            return defaultVal;
        }

        @JsonValue
        public String toKey() {
            // The key is the constant name in lower case; for example,
            // ENABLE_CLIENT_AUTHENTICATION becomes enable_client_authentication. @JsonValue makes
            // Jackson write a constant as this string, and toString returns the same text.
            return name().toLowerCase();
        }

        @Override
        public String toString() {
            return toKey();
        }

        public boolean isSensitive() {
            return sensitive;
        }
    }

    public static ServerConfig parse(InputStream is, boolean strict, String parentPath) throws IOException {
        // Reads the stream into a raw key/value map and then goes through the map overload;
        // parentPath passes through unchanged, and Main supplies the directory that holds the
        // config file.
        return parse(ConfigParser.parseRaw(is), strict, parentPath);
    }

    public static ServerConfig parse(Map<String, Object> rawValues, boolean strict, String parentPath) {
        // Every Field constant is offered to the parser, and strict and parentPath pass through
        // untouched. The result supplies both the values and the set of fields the parser marked
        // as defaulted.
        ParseResult<Field> pr = ConfigParser.parse(rawValues, getConfigFields(), strict, parentPath);
        return new ServerConfig(pr.getValues(), pr.getDefaults());
    }

    public static ServerConfig parse(Properties properties, boolean strict) {
        // The Properties route takes no parentPath; otherwise it builds the config the same way
        // from the parser's values and defaults.
        ParseResult<Field> pr = PropertiesConfigParser.parse(properties, getConfigFields(), strict);
        return new ServerConfig(pr.getValues(), pr.getDefaults());
    }

    public static Field[] getConfigFields() {
        return Field.values();
    }

    protected ServerConfig(Map<Field, Object> values, Set<Field> defaults) {
        super();
        this.values = values;
        this.defaults = defaults;

        // validate runs only after both maps are assigned, so anything it reads through the
        // getters sees the parsed data rather than null.
        validate();
    }

    private final Map<Field, Object> values;
    private final Set<Field> defaults;

    public Map<Field, Object> getValues() {
        return values;
    }

    public boolean isEmpty() {
        // Empty means that every entry came from defaults. If a file sets only port, the
        // non-default map holds just PORT, so this returns false.
        return getValuesWithoutDefaults().isEmpty();
    }

    public boolean hasDefaultValue(Field field) {
        return defaults.contains(field);
    }

    @JsonValue
    public Map<Field, Object> getValuesWithoutDefaults() {
        // Copies the map so that removing defaulted fields never alters the stored values. For
        // example, with PORT set explicitly and TLS_VERSION defaulted, only PORT remains.
        // @JsonValue makes this map the JSON form of the config.
        Map<Field, Object> valuesWithoutDefaults = new HashMap<>(values);
        for (Field field : defaults) {
            valuesWithoutDefaults.remove(field);
        }
        return valuesWithoutDefaults;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public String toString(boolean hideSensitiveData) {
        // Refuses to serialize when canSerialize reports false, instead of producing partial JSON.
        if (!canSerialize()) {
            throw new UnsupportedOperationException("some objects part of this config cannot be serialized");
        }
        try {
            // The masked map is written directly; otherwise serializing this goes through the
            // @JsonValue getter, so both branches omit defaulted values. Jackson's IOException is
            // rethrown unchecked.
            Object configValues = hideSensitiveData ? hiddenSensitiveData() : this;
            return JsonUtil.OBJECT_MAPPER.writeValueAsString(configValues);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final Map<Field, Object> hiddenSensitiveData() {
        Map<Field, Object> hiddenValues = new HashMap<>(getValuesWithoutDefaults());
        // Loops over the full values map, not the copy, so a sensitive field is written masked
        // even when it holds only its default.
        for (Field f : values.keySet()) {
            if (f.isSensitive()) {
                hiddenValues.put(f, "*******");
            }
        }
        return hiddenValues;
    }

    @Override
    public String getServerCert() {
        // Each getter returns the raw stored value with a cast, so a value of another type fails
        // with ClassCastException at the call, not at parse time.
        return (String) values.get(Field.SERVER_CERT);
    }

    public String getTlsVersion() {
        return (String) values.get(Field.TLS_VERSION);
    }

    public List<String> getCiphers() {
        // The generic cast is unchecked; a List holding non-String elements would fail only when
        // an element is used as a String.
        return (List<String>) values.get(Field.CIPHERS);
    }

    public String getContextPath() {
        return (String) values.get(Field.CONTEXT_PATH);
    }

    /**
     * Returns a boxed Boolean; Server unboxes it inside an if, which requires a non-null value
     * (the default is true).
     */
    public Boolean isEnableClientAuthentication() {
        return (Boolean) values.get(Field.ENABLE_CLIENT_AUTHENTICATION);
    }

    @Override
    public List<String> getCaCerts() {
        return (List<String>) values.get(Field.CA_CERTS);
    }

    @Override
    public Boolean isEnableTls() {
        return (Boolean) values.get(Field.ENABLE_TLS);
    }

    public Integer getPort() {
        return (Integer) values.get(Field.PORT);
    }

    @Override
    public String getAuthorization() {
        return (String) values.get(Field.AUTHORIZATION);
    }

    @Override
    public String getServerPrivateKey() {
        return (String) values.get(Field.SERVER_PRIVATE_KEY);
    }
}
