// Stand-in for CameraView's CameraLogger (com.otaliastudios:cameraview needs a camera device); the
// stand-in camera has nothing to log.
package com.otaliastudios.cameraview;

public class CameraLogger {
    public static final int LEVEL_VERBOSE = 0;

    public static void setLogLevel(int logLevel) {
    }
}
