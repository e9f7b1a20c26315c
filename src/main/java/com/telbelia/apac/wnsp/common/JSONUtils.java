package com.telbelia.apac.wnsp.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONUtils {

    /**
     * serializeNulls writes null fields as "field": null instead of omitting them.
     */
    private static Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * null returns null without the class check.
     */
    public static String toJson(Object data) {
        if (data == null) {
            return null;
        }
        checkIsJsonClass(data.getClass());
        return GSON.toJson(data);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // An empty string is treated like null and returns null instead of reaching Gson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        checkIsJsonClass(classOfT);
        return GSON.fromJson(json, classOfT);
    }

    /**
     * This method is important because release builds in Android uses proguard, so Gson serialisation relies on the
     * target class implementing JsonClass and hence hinting proguard not to change any proprietary names.
     * This is critical in release builds for serialisation to work as expected.
     * Checking here to ensure that the necessary interface is implemented, and that includes all sub-classes to be serialised.
     *
     * @param clazz to check implements JsonClass, used for Gson serialisation/deserialisation
     */
    private static void checkIsJsonClass(Class clazz) {
        if (clazz == null) {
            return;
        }
        if (!JsonClass.class.isAssignableFrom(clazz)) {
            throw new RuntimeException("Class " + clazz.getCanonicalName() + " must implement " +
                    JsonClass.class.getCanonicalName() +
                    " otherwise serialisation won't work in release builds.");
        }
        // Recursion covers the public member classes from getClasses(), inherited ones included;
        // field types that are not member classes are not checked.
        for (Class subClass : clazz.getClasses()) {
            checkIsJsonClass(subClass);
        }
    }
}
