// Stand-in for YouTubeInitializationResult of the YouTube Android Player API, which no registry here
// serves. The stand-in player always initializes, so no failure value is ever reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS
}
