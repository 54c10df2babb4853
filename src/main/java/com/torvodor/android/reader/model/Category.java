/*
 * A serializable category record with id, code, display name, image URL and a selection flag, all
 * set and read through plain accessors.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;

/**
 * A site category, built locally by CategoryManager. Serializable: it is passed in fragment
 * arguments.
 */
public class Category implements Serializable {

    /**
     * Must stay unchanged for a serialized Category to read back.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String code;
    private String name;
    private String imageResourceUrl;
    /**
     * Not transient, so unlike Folder's flag the selection travels with a serialized Category.
     */
    private boolean selected;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageResourceUrl() {
        return imageResourceUrl;
    }

    public void setImageResourceUrl(String imageResourceUrl) {
        this.imageResourceUrl = imageResourceUrl;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
