// Stand-in for CameraView's BitmapCallback (com.otaliastudios:cameraview needs a camera device).
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
