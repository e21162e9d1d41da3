// Stand-in for OpenCV's Android glue, whose natives do not load off Android: see README.
package org.opencv.android;

/**
 * Loads the OpenCV natives that the served org.openpnp:opencv jar carries for this machine.
 */
public class OpenCVLoader {

    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
