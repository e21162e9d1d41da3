package com.xiao.hardware.a30.bean;

import android.net.Uri;

/**
 * One video in MediaStore. The natural order is newest first: by date_added, then by id.
 */
public class VideoUri implements Comparable<VideoUri> {
    public long video_id;
    public Uri video_uri;
    public long date_added;

    @Override
    public int compareTo(VideoUri other) {
        if (date_added != other.date_added) {
            return Long.compare(other.date_added, date_added);
        }
        return Long.compare(other.video_id, video_id);
    }
}
