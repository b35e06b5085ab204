// Stand-in for CameraView's CameraListener (com.otaliastudios:cameraview needs a camera device).
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onCameraError(CameraException exception) {
    }

    public void onPictureTaken(PictureResult result) {
    }
}
