package ch.halarious.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is utilized by code that parses JSON-based HAL messages. All
 * fields that are annotated will be treated as embedded resources.
 * <p>
 * CAUTION 1: if a class extends {@code List<HalResource>} it is required to set
 * the annotation's {@code name} property if an embedded resource with that
 * specific name should be mapped onto the list. Otherwise, <b>all</b> embedded
 * resources will be added to the list, regardless the individual relation names
 * in the HAL message.
 * <p>
 * CAUTION 2: if there are multiple embedded resources with the same relation in
 * the HAL message, and if the annotated field is a {@code List<HalResource>},
 * they will be added to the field. However, if the field is a single
 * {@link HalResource} instance, the last one in the HAL message wins.
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface HalEmbedded {

    /**
     * Sets the relation name of this resource. If not set, the (JSON/JAVA)
     * field name of the annotated property will be used.
     *
     * @return
     *         <p>
     *         The relation name in all lower-case characters.
     */
    String name() default "";
}
