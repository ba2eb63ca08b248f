/*
 * Converts between objects and JSON text using one shared Jackson mapper. A write failure becomes
 * an IllegalArgumentException, and a read failure becomes null.
 */
package com.wellano.plugin.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 转换（Jackson）。
 */
public final class JSONUtil {
    /**
     * A configured ObjectMapper is thread-safe, so one instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtil() {
    }

    public static String objectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("对象无法转换为 JSON", e);
        }
    }

    /** Text that is not valid JSON gives null. */
    public static <T> T jsonToObject(String json, TypeReference<T> type) {
        try {
            // Both Jackson parse failures and IllegalArgumentException end as null, so callers
            // must check the result.
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            return null;
        }
    }
}
