package com.xiao.hardware.a30.helper;

import com.xiao.hardware.a30.bean.VideoDetails;
import com.xiao.hardware.a30.bean.VideoUri;

import java.util.ArrayList;
import java.util.List;

// SKELETON (issue 7): compiles only.
public class VideosHelper {

    static public List<VideoUri> getVideos() {
        return new ArrayList<>();
    }

    static public VideoDetails getVideoDetails(VideoUri info) {
        return new VideoDetails();
    }
}
