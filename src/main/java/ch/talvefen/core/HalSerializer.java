package ch.talvefen.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

/**
 * Writes a HAL resource: its plain fields as usual (HalExclusionStrategy leaves out the annotated
 * ones), the {@link HalLink} fields under _links and the {@link HalEmbedded} fields under _embedded.
 */
public class HalSerializer implements JsonSerializer<HalResource> {

    @Override
    public JsonElement serialize(HalResource src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = context.serialize(src, src.getClass()).getAsJsonObject();
        JsonObject links = new JsonObject();
        JsonObject embedded = new JsonObject();

        for (Field field : HalReflectionHelper.getHalFields(src.getClass())) {
            Object value;
            try {
                value = field.get(src);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (value == null) {
                continue;
            }

            String name = HalReflectionHelper.getRelationName(field);
            HalLink link = field.getAnnotation(HalLink.class);
            if (link != null) {
                JsonElement linkJson;
                if (value instanceof String) {
                    JsonObject href = new JsonObject();
                    href.addProperty("href", (String) value);
                    if (!link.title().isEmpty()) {
                        href.addProperty("title", link.title());
                    }
                    linkJson = href;
                } else {
                    linkJson = context.serialize(value);
                }
                links.add(name, linkJson);
            } else {
                embedded.add(name, serializeEmbedded(value, context));
            }
        }

        if (links.entrySet().size() > 0) {
            json.add(HalConstants.LINK_ROOT, links);
        }
        if (embedded.entrySet().size() > 0) {
            json.add(HalConstants.EMBEDDED_ROOT, embedded);
        }
        return json;
    }

    private JsonElement serializeEmbedded(Object value, JsonSerializationContext context) {
        if (value instanceof HalResource) {
            return context.serialize(value, HalResource.class);
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object item : (Collection<?>) value) {
                array.add(serializeEmbedded(item, context));
            }
            return array;
        }
        return context.serialize(value);
    }
}
