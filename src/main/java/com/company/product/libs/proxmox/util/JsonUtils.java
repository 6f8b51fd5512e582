/*
 * Parses JSON array text into a List of the given class, building List<type> at run time so that
 * Gson knows the element type.
 */
package com.company.product.libs.proxmox.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> List<T> fromJsonArray(String json, Class<T> type) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
