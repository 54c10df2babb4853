package ch.halarious.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is utilized by code that parses JSON-based HAL messages. All
 * fields annotated with this value will be treated as links.
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface HalLink {

	/**
	 * Sets the relation name of this resource. If not set, the (JSON/JAVA)
	 * field name of the annotated property will be used.
	 * 
	 * @return The relation name in all lower-case characters.
	 */
	String name() default "";

	// Title attached to the link; the default is the empty string.
	String title() default "";
}
