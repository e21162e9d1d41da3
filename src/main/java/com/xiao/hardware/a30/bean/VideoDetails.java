/*
 * Filled by VideosHelper.getVideoDetails; video_size is MediaStore's byte count.
 */
package com.xiao.hardware.a30.bean;

public class VideoDetails {
    public String video_name;
    public String video_duration;
    public String video_time;
    public String video_resolution;
    public long video_size;
    public String video_storage;
}
