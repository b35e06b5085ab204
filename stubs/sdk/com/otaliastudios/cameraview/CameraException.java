// Stand-in for CameraView's CameraException (com.otaliastudios:cameraview needs a camera device).
package com.otaliastudios.cameraview;

public class CameraException extends RuntimeException {
    CameraException(Throwable cause) {
        super(cause);
    }
}
