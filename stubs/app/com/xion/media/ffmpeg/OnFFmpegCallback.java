// Stand-in for the camera maker's native player interface (not served anywhere): see README.
package com.xion.media.ffmpeg;

public interface OnFFmpegCallback {
    /**
     * 0 once the stream plays; any other code means the stream failed or ended.
     */
    void onFFmpegPlayerCode(int code);

    /**
     * One decoded frame: width * height RGBA pixels, four bytes each.
     */
    void onFFmpegPlayerFrame(byte[] frame, int width, int height);
}
