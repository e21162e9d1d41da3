package com.xiao.hardware.a30.bean;

import android.net.Uri;

/**
 * One picture in MediaStore. The natural order is newest first: by date_added, then by id.
 */
public class PictureUri implements Comparable<PictureUri> {
    public long picture_id;
    public Uri picture_uri;
    public long date_added;

    @Override
    public int compareTo(PictureUri other) {
        if (date_added != other.date_added) {
            return Long.compare(other.date_added, date_added);
        }
        return Long.compare(other.picture_id, picture_id);
    }
}
