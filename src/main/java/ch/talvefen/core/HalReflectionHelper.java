package ch.talvefen.core;

import com.google.gson.FieldAttributes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the fields of a HAL resource that are annotated as links or embedded resources.
 */
public final class HalReflectionHelper {

    private HalReflectionHelper() {
    }

    public static boolean isLink(FieldAttributes f) {
        return f.getAnnotation(HalLink.class) != null;
    }

    public static boolean isResource(FieldAttributes f) {
        return f.getAnnotation(HalEmbedded.class) != null;
    }

    /**
     * Returns the link and embedded fields of the class and its super classes, made accessible.
     */
    public static List<Field> getHalFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                FieldAttributes f = new FieldAttributes(field);
                if (isLink(f) || isResource(f)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Returns the relation name of a link or embedded field: the annotation's name, or else the
     * field name.
     */
    public static String getRelationName(Field field) {
        String name = "";
        HalLink link = field.getAnnotation(HalLink.class);
        if (link != null) {
            name = link.name();
        } else {
            HalEmbedded embedded = field.getAnnotation(HalEmbedded.class);
            if (embedded != null) {
                name = embedded.name();
            }
        }
        return name.isEmpty() ? field.getName() : name;
    }
}
