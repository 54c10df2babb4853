/*
 * A serializable bookmark folder record holding its id, name, parent, group, owner, nesting depth,
 * predefined type and a selection flag.
 */
package com.torvodor.android.reader.model;

import java.io.Serializable;

/**
 * A bookmark folder. Serializable: it is passed in fragment arguments.
 */
public class Folder implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Long parentId;
    /**
     * Boxed like the id fields, so it can be null when unset.
     */
    private Integer groupId;
    private Long userId;
    private String username;
    /**
     * Defaults to 0 when never set.
     */
    private int depth;
    private String predefinedType;
    /**
     * Transient, so Java serialization does not write it and it reads back false after a Folder
     * passes through serialized arguments.
     */
    private transient boolean selected;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getPredefinedType() {
        return predefinedType;
    }

    public void setPredefinedType(String predefinedType) {
        this.predefinedType = predefinedType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
