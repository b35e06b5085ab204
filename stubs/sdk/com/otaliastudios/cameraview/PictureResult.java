// Stand-in for CameraView's PictureResult (com.otaliastudios:cameraview needs a camera device):
// holds the encoded picture that the stand-in CameraView took.
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class PictureResult {
    private final byte[] mData;

    PictureResult(byte[] data) {
        mData = data;
    }

    // Decodes the picture, scaled down to fit maxWidth x maxHeight, and answers on the main thread.
    public void toBitmap(int maxWidth, int maxHeight, BitmapCallback callback) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        if (bitmap != null) {
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
        }
        final Bitmap result = bitmap;
        new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapReady(result));
    }
}
