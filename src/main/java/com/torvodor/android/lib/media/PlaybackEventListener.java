/*
 * Callbacks for playback state changes, buffering start or end, and seeks to a position in
 * milliseconds.
 */
package com.torvodor.android.lib.media;

public interface PlaybackEventListener {
    void onPlaying();
    void onPaused();
    void onStopped();
    void onBuffering(boolean start);
    void onSeekTo(int playbackPositionMillis);
}
