/*
 * A serializable channel record whose copy constructor makes a shallow copy, so a copy can change
 * its own flags while sharing the thumbnail and brand maps with its source.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A video or audio channel. Serializable: it is passed in intents.
 */
public class Channel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private int channelType;
    private String language;
    /**
     * Serializing a Channel succeeds only if the maps put here, and their values, are themselves
     * serializable.
     */
    private Map<String, Object> thumbnail;
    private Map<String, Object> brand;
    private boolean itemMapping;
    private boolean userSubscribed;
    /**
     * Transient, so a deserialized Channel always has dummy false, though the copy constructor
     * does carry it over.
     */
    private transient boolean dummy;

    public Channel() {
    }

    /**
     * Copies every field; the maps are shared with another.
     */
    public Channel(Channel another) {
        this.id = another.id;
        this.name = another.name;
        this.channelType = another.channelType;
        this.language = another.language;
        // Shared, not copied: a put into the copy's thumbnail or brand map shows in the original
        // too.
        this.thumbnail = another.thumbnail;
        this.brand = another.brand;
        this.itemMapping = another.itemMapping;
        // The flags are primitives copied by value, so setUserSubscribed on the copy leaves the
        // source unchanged.
        this.userSubscribed = another.userSubscribed;
        this.dummy = another.dummy;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getLanguage() {
        return language;
    }

    public Map<String, Object> getThumbnail() {
        return thumbnail;
    }

    public Map<String, Object> getBrand() {
        return brand;
    }

    public boolean isItemMapping() {
        return itemMapping;
    }

    public boolean isUserSubscribed() {
        return userSubscribed;
    }

    public void setUserSubscribed(boolean userSubscribed) {
        this.userSubscribed = userSubscribed;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
