/*
 * Holds one banner's settings as Gson reads them from the banner JSON, with nested objects left as
 * generic maps and lists. Each field has a getter, and background is the only field with a setter.
 */
package com.torvodor.android.reader.model;

import java.util.List;
import java.util.Map;

/**
 * A header banner, parsed with Gson from the banner JSON list. The map members keep the JSON
 * objects as Gson reads them.
 */
public class Banner {

    private String id;
    private String name;
    /**
     * Whether the banner is switched on; nothing here checks it.
     */
    private boolean active;
    /**
     * Each element keeps whatever JSON value Gson read, such as a string or a map.
     */
    private List<Object> displayAreas;
    private Map<String, Object> targeting;
    private Map<String, Object> schedule;
    private Map<String, Object> background;
    private Map<String, Object> label;
    private Map<String, Object> contents;
    private Map<String, Object> buttons;
    private Map<String, Object> icons;
    private Map<String, Object> indicator;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public List<Object> getDisplayAreas() {
        return displayAreas;
    }

    public Map<String, Object> getTargeting() {
        return targeting;
    }

    public Map<String, Object> getSchedule() {
        return schedule;
    }

    public Map<String, Object> getBackground() {
        return background;
    }

    /**
     * The only setter, so background is the one part that can be replaced after parsing.
     */
    public void setBackground(Map<String, Object> background) {
        this.background = background;
    }

    public Map<String, Object> getLabel() {
        return label;
    }

    public Map<String, Object> getContents() {
        return contents;
    }

    public Map<String, Object> getButtons() {
        return buttons;
    }

    public Map<String, Object> getIcons() {
        return icons;
    }

    public Map<String, Object> getIndicator() {
        return indicator;
    }
}
