/*
 * Stand-in for the payment SDK's class of this name (outside code that no registry serves):
 * only the members that the library calls.
 */
package com.pnsol.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pnsol.sdk.exception.ServiceCallException;
import java.nio.charset.StandardCharsets;

/** Value objects to JSON and back (through Gson: the JSON names are the field names). */
public class ObjectMapperUtil {
    private static final Gson GSON = new Gson();

    public static byte[] convertObjectToJSONByteArray(Object value) throws ServiceCallException {
        try {
            return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            throw new ServiceCallException("cannot write JSON: " + e.getMessage());
        }
    }

    /** Reads the JSON into a new object of the template's class. */
    public static Object convertJSONToObject(byte[] json, Object template) throws ServiceCallException {
        try {
            return GSON.fromJson(new String(json, StandardCharsets.UTF_8), template.getClass());
        } catch (JsonParseException e) {
            throw new ServiceCallException("not the expected JSON: " + e.getMessage());
        }
    }
}
