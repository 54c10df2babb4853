/*
 * A serializable, read-only record of a video or audio item: id, channel, type, titles, language,
 * transcript link, duration, publish time, and content, thumbnail and subtitle maps.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A video or audio item of a channel. Serializable: it is passed in intents.
 */
public class Video implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A string id, unlike Channel's long id.
     */
    private String id;
    private long channelId;
    private int channelType;
    private String title;
    private String description;
    private String playlistTitle;
    private String language;
    private String transcriptLink;
    /**
     * Primitive, so 0 when the source gave no duration.
     */
    private int duration;
    /**
     * Boxed, so a video can have no publish time and getPublishedAt can return null.
     */
    private Long publishedAt;
    /**
     * Untyped maps; a Video serializes only if these maps and their values are serializable.
     */
    private Map<String, Object> content;
    private Map<String, Object> thumbnail;
    private Map<String, Object> subtitle;

    public String getId() {
        return id;
    }

    public long getChannelId() {
        return channelId;
    }

    public int getChannelType() {
        return channelType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public String getLanguage() {
        return language;
    }

    public String getTranscriptLink() {
        return transcriptLink;
    }

    public int getDuration() {
        return duration;
    }

    public Long getPublishedAt() {
        return publishedAt;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public Map<String, Object> getThumbnail() {
        return thumbnail;
    }

    public Map<String, Object> getSubtitle() {
        return subtitle;
    }
}
