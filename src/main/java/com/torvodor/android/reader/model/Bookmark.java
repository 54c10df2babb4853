/*
 * A serializable record of one bookmarked page: its server id, owner, address, titles, icon,
 * stored JSON text, the site, folder and article it belongs to, and its creation time, reached
 * only through plain field accessors.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;

/**
 * A user's bookmark of a web page. Serializable: it is passed in intents.
 */
public class Bookmark implements Serializable {

    /**
     * Java serialization checks this value when reading a Bookmark back, so changing it makes
     * instances written with the old value fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so getId can return null when no id was set, and unboxing it without a check throws
     * NullPointerException.
     */
    private Long id;
    private Long userId;
    private String username;
    private String url;
    private String title;
    private String customTitle;
    private String favicon;
    private String jsonText;
    private Long siteId;
    private Long folderId;
    private String articleId;
    /**
     * A primitive, so it reads 0 rather than null when never filled.
     */
    private long createdAt;

    public Long getId() {
        return id;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public String getJsonText() {
        return jsonText;
    }

    public void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getArticleId() {
        return articleId;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
