/*
 * Holds the app-wide constants and enums: device type names, network ports and timeouts, requested
 * storage permissions, camera option enums, and media naming and folder names. PICTURES_DIR and
 * MOVIES_DIR read the app name from resources when the class loads. The application context must
 * therefore be available before any member of RAConfig is first used. FileHelper fills the [_host]
 * and [_time] name templates, and PicturesHelper uses PICTURES_DIR and PICTURES_SUFFIX for gallery
 * saves.
 */
package com.xiao.hardware.a30.helper;

import android.Manifest;
import android.util.Size;

import com.xiao.hardware.a30.R;
import com.xiao.hardware.a30.RAApplication;

public class RAConfig {
    /**
     * Lists two of the six names that DeviceType defines.
     */
    public static final String[] SUPPORT_DEV_TYPES = {"HT-AM01", "HT-C18"};
    public enum DeviceType {
        /**
         * Each constant carries the device type string that getType returns.
         */
        TYPE_AM01("HT-AM01"), TYPE_C18("HT-C18"), TYPE_OA12_25("HT-OA12-25"), TYPE_OA12_35("HT-OA12-35"), TYPE_OA12X_25("HT-OA12X-25"), TYPE_OA12X_35("HT-OA12X-35");
        private String type = null;
        DeviceType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }
    }
    public static final int TCP_CONN_PORT = 8080;
    public static final int HEARTBEAT_INTERVAL = 1000;

    public static int permission_code = 1001;
    /**
     * Both permissions are requested together under permission_code.
     */
    public static String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public enum CONNMODE {AP, STA}
    /**
     * ShareHelper stores the language by its ordinal. Reordering or inserting constants would
     * therefore change which language a saved preference selects.
     */
    public enum LANGUAGE { L_ENGLISH, L_CHINESE, L_CHINESE_TW, L_RUSSIAN }
    public enum IMAGEMODE {THERMAL, BLEND, GLIMMER, PIP}
    public enum PALETTES {WHITEHOT, BLACKHOT, FIREHOT, RAINBOW, IRON, COOL}
    public enum FOCUSING {FOCUSING_PLUS, FOCUSING_LOWER, FOCUSING_STOP}
    public enum ROTATE {
        /**
         * Each constant carries its rotation in degrees, which getAngle returns.
         */
        R0(0), R90(90), R180(180), R270(270);
        private int angle = 0;
        ROTATE(int angle) {this.angle = angle;}

        public int getAngle() {
            return this.angle;
        }
    }
    public enum EZoom {ZOOM_1, ZOOM_2, ZOOM_3, ZOOM_4, ZOOM_5, ZOOM_6, ZOOM_7}
    public enum SCENEMODEL {STANDARD, CITY, FOREST, CUSTOM1, CUSTOM2, CUSTOM3}

    public static final int RTSP_REPLAY_TIMEOUT = 5 * 1000;
    /**
     * Multicast group and port of WS-Discovery. The system property ra.discovery.host points the
     * probe at another host instead, such as this machine in runs and tests.
     */
    public static final String UDP_GROUP_HOST = System.getProperty("ra.discovery.host", "239.255.255.250");
    public static final int UDP_GROUP_PORT = 3702;
    public static final int UDP_SEARCH_TIMEOUT = 5 * 1000;


    public static final Size MEDIA_RESOLUTION = new Size(1280,960);
    public static final String PICTURES_SUFFIX = ".JPG";
    /**
     * FileHelper replaces [_host] with the IP and [_time] with the current millis, giving for
     * example "cam1_1234.jpg". The lowercase extension differs from PICTURES_SUFFIX, which is used
     * for gallery saves.
     */
    public static final String PICTURES_NAME_FORMAT = "[_host]_[_time].jpg";
    public static final String MEDIA_DIRECTORY_PICTURES = "TakePictures";
    /**
     * Evaluated during class initialisation, so the app context and its resources must already be
     * ready.
     */
    public static final String PICTURES_DIR = RAApplication.getAppContext().getResources().getString(R.string.app_name) + " Pictures";

    public static final String MOVIES_SUFFIX = ".MP4";
    public static final String MOVIE_NAME_FORMAT = "[_host]_[_time].mp4";
    public static final String MEDIA_DIRECTORY_MOVIES = "RecordMovies";
    public static final String MOVIES_DIR = RAApplication.getAppContext().getResources().getString(R.string.app_name) + " Videos";
    public static final double RECORD_VIDEO_MIN_TIME = 2000.0;
}
