/*
 * A Gson adapter whose deserialize returns any JSON primitive as its string form, and whose
 * serialize writes values through toString, with a null source written as an empty JSON string.
 */
package com.garsavo.opmw.constants;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Deserializes JSON primitives as strings and serializes null values
 * as empty strings.
 *
 * @param <T>
 */
public class NullStringTypeAdapter<T> implements JsonSerializer<T>, JsonDeserializer {
    @Override
    public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
      // getAsJsonPrimitive throws for objects and arrays, so only primitives are accepted. A JSON
      // number 5 comes back as "5".
      return jsonElement.getAsJsonPrimitive().getAsString();
    }
    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context){
      if (src == null) return (new JsonPrimitive(""));
      return new JsonPrimitive(src.toString());
    }
}
