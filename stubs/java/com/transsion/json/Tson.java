package com.transsion.json;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.transsion.json.annotations.TserializedName;

import java.lang.reflect.Field;

/**
 * Replacement for the JSON library's Tson (stubs/): hands on to Gson, naming each field by its
 * TserializedName.
 */
public final class Tson {
    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            TserializedName name = field.getAnnotation(TserializedName.class);
            return name == null ? field.getName() : name.name();
        }
    }).create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
