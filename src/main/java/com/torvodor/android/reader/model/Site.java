/*
 * A serializable web site record with its id, category, names, addresses, language, description
 * and thumbnail maps, stored JSON text and a subscription flag that can be changed after loading.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A web site that the reader opens. Serializable: it is passed in intents.
 */
public class Site implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    /**
     * Boxed, so a site may carry no category and getCategoryId can return null.
     */
    private Long categoryId;
    private String name;
    private String url;
    private String mobileUrl;
    private String language;
    /**
     * Serializing a Site needs these maps to be serializable types.
     */
    private Map<String, String> description;
    private Map<String, String> thumbnail;
    private String jsonText;
    /**
     * The only field with a setter, so it is the one value a caller can change on a loaded Site.
     */
    private boolean userSubscribed;

    public long getId() {
        return id;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getLanguage() {
        return language;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public Map<String, String> getThumbnail() {
        return thumbnail;
    }

    public String getJsonText() {
        return jsonText;
    }

    public boolean isUserSubscribed() {
        return userSubscribed;
    }

    public void setUserSubscribed(boolean userSubscribed) {
        this.userSubscribed = userSubscribed;
    }
}
