package ch.talvefen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Reads a HAL message into the target type: its plain fields as usual, then each {@link HalLink}
 * field from _links (a String field takes the href) and each {@link HalEmbedded} field from
 * _embedded (a Collection field also takes a single resource).
 */
public class HalDeserializer implements JsonDeserializer<HalResource> {

    private final Class<?> mTargetType;

    public HalDeserializer(Class<?> targetType) {
        mTargetType = targetType;
    }

    @Override
    public HalResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        HalResource resource = context.deserialize(json, mTargetType);

        JsonObject object = json.getAsJsonObject();
        JsonObject links = object.getAsJsonObject(HalConstants.LINK_ROOT);
        JsonObject embedded = object.getAsJsonObject(HalConstants.EMBEDDED_ROOT);

        for (Field field : HalReflectionHelper.getHalFields(mTargetType)) {
            String name = HalReflectionHelper.getRelationName(field);
            Object value = null;

            if (field.getAnnotation(HalLink.class) != null) {
                if (links == null || !links.has(name)) {
                    continue;
                }
                JsonElement link = links.get(name);
                if (field.getType() == String.class) {
                    value = link.getAsJsonObject().get("href").getAsString();
                } else {
                    value = context.deserialize(link, field.getGenericType());
                }
            } else {
                if (embedded == null || !embedded.has(name)) {
                    continue;
                }
                JsonElement element = embedded.get(name);
                if (Collection.class.isAssignableFrom(field.getType()) && !element.isJsonArray()) {
                    JsonArray array = new JsonArray();
                    array.add(element);
                    element = array;
                }
                value = context.deserialize(element, field.getGenericType());
            }

            try {
                field.set(resource, value);
            } catch (IllegalAccessException e) {
                throw new JsonParseException(e);
            }
        }
        return resource;
    }
}
