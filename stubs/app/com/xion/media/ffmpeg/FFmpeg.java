// Stand-in for the camera maker's native player (not served anywhere): see README.
package com.xion.media.ffmpeg;

// SKELETON (issue 6): compiles only.
public class FFmpeg {

    public void play(String url, OnFFmpegCallback callback) {
    }

    public boolean isPlay() {
        return false;
    }

    public void release() {
    }
}
