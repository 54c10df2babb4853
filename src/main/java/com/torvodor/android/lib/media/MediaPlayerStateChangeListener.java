/*
 * Callbacks AudioPlayerService sends as its player prepares, plays, pauses and ends.
 */
package com.torvodor.android.lib.media;

public interface MediaPlayerStateChangeListener {
    void onPreparing();
    void onPrepared();
    void onPlay();
    void onPause();
    void onEnded();
}
