package oracle.pgx.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The shared Jackson mapper that configs are read and written with.
 */
public final class JsonUtil {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtil() {
    }
}
