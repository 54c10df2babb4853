package ch.halarious.core;

/**
 * This class serves as container for constants that are required for the basic
 * structure of a HAL resource.
 */
public final class HalConstants {

    /**
     * Special property for embedded documents.
     */
    public static final String EMBEDDED_ROOT = "_embedded";

    /**
     * Should contain all relevant links in the following format: "link_name":
     * {"href": "path_to_resource"}
     */
    public static final String LINK_ROOT = "_links";
}
