package com.garsavo.opmw.constants;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/*
 * This class allows us to serialize and deserialize (using GSON) interfaces
 * as the class types they contain.
 */
public final class InterfaceAdapter<T>  implements JsonSerializer<T>, JsonDeserializer<T> {
  // Package prefix of the payload classes named by "message_type"
  private static final String PAYLOAD_PACKAGE = "opux.sockets.messages.";

  /*
   * Gets the named JSON member from the given JSON object.
   */
  private JsonElement get(JsonObject jsonObject, String memberName) {
    return jsonObject.get(memberName);
  }
  /*
   * Converts the given JSON element to a strongly typed java.lang.Class.
   */
  private Type typeForName(JsonElement typeElem) {
    try {
      // A JSON name without PAYLOAD_PACKAGE gets it prepended, so Chat resolves to
      // opux.sockets.messages.Chat; a full name, as serialize writes, is used as it is. An
      // unknown class becomes a JsonParseException.
      String name = typeElem.getAsString();
      return Class.forName(name.startsWith(PAYLOAD_PACKAGE) ? name : PAYLOAD_PACKAGE + name);
    } catch (ClassNotFoundException e) {
      throw new JsonParseException(e);
    }
  }
  /*
   * The custom deserializer.
   */
  @Override
  public T deserialize(JsonElement jsonElement, Type type,
      JsonDeserializationContext context) {
    // The element must be a JSON object; an array or a primitive makes this cast throw
    // ClassCastException.
    JsonObject jsonObject = (JsonObject) jsonElement;
    JsonElement msgTypeElem = get(jsonObject, "message_type");
    JsonElement payloadElem = get(jsonObject, "payload");
    get(jsonObject, "last_update");

    Type actualType = null;
    T deserialized = null;

    // If message_type or payload is absent, the result is null rather than an error.
    if ((msgTypeElem != null) && (payloadElem != null))
    {
      actualType = typeForName(msgTypeElem);

      if (actualType != null) {
        deserialized = context.deserialize(payloadElem, actualType);
      }
    }

    return deserialized;
  }
  /*
   * The custom serializer: wraps the payload with its class name.
   */
  @Override
  public JsonElement serialize(T object, Type type, JsonSerializationContext context){
    JsonObject retValue = new JsonObject();
    // getName gives the runtime class's fully qualified name. A null object throws
    // NullPointerException here.
    String className = object.getClass().getName();
    retValue.addProperty("message_type", className);

    JsonElement elem = context.serialize(object);
    retValue.add("payload", elem);
    return retValue;
  }
}
