package com.torvodor.android.reader.model;

/**
 * Request body that subscribes a user to a channel or site.
 */
public class UserChannel {

    /**
     * Primitives, so an id or type never set is sent as 0 rather than left out.
     */
    private long userId;
    private String username;
    private long channelId;
    private int channelType;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }
}
