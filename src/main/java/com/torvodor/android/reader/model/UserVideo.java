/*
 * A request body naming a user and a video, with the video's channel id and type, filled through
 * setters only.
 */
package com.torvodor.android.reader.model;

/**
 * Request body that adds a video to a user's playlist.
 */
public class UserVideo {

    private long userId;
    private String username;
    /**
     * A string, while the channel id is a long, matching the id and channelId types of Video.
     */
    private String videoId;
    private long channelId;
    private int channelType;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }
}
