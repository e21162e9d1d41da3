package com.xiao.hardware.a30.bean;

/**
 * Duration text and "w x h" resolution of a video file, as FileHelper reads them.
 */
public class VideoInfo {
    public String video_duration;
    public String video_rz;
}
