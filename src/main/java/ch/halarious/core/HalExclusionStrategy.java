package ch.halarious.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Excludes HAL link and embedded resource fields from plain Gson serialization.
 */
public class HalExclusionStrategy implements ExclusionStrategy {

	/**
	 * Fields that HalReflectionHelper reports as links or embedded resources are skipped, so plain
	 * Gson output leaves them out.
	 */
	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return (HalReflectionHelper.isLink(f) || HalReflectionHelper.isResource(f));
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return false;
	}

}
