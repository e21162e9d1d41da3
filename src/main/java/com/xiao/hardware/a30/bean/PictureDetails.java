/*
 * A plain holder for one picture's name, capture time, resolution, size and path.
 */
package com.xiao.hardware.a30.bean;

public class PictureDetails {
    public String picture_name;
    public String picture_capturetime;
    public String picture_resolution;
    public long picture_filesize;
    public String picture_storage;
}
