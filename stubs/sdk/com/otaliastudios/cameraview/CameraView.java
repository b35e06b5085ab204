// Stand-in for CameraView's CameraView (com.otaliastudios:cameraview needs a camera device). Its
// "picture" is the image file named by the system property cameraview.picture, else a plain
// solid image of the view's size, handed to the listeners as a PictureResult.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.Preview;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static final String PICTURE_PROPERTY = "cameraview.picture";

    private final List<CameraListener> mListeners = new ArrayList<>();
    private boolean mTakingPicture;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        // There is no device to open or close with the owner's lifecycle.
    }

    public void setZoom(float zoom) {
        // The stand-in picture is not zoomed.
    }

    public void addCameraListener(CameraListener listener) {
        mListeners.add(listener);
    }

    public Preview getPreview() {
        return Preview.GL_SURFACE;
    }

    public boolean isTakingPicture() {
        return mTakingPicture;
    }

    // Like the real view, this answers later on the main thread.
    public void takePictureSnapshot() {
        mTakingPicture = true;
        String path = System.getProperty(PICTURE_PROPERTY);
        byte[] data = null;
        CameraException error = null;
        try {
            if (path != null) {
                data = Files.readAllBytes(Paths.get(path));
            } else {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GRAY);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                data = stream.toByteArray();
            }
        } catch (Exception e) {
            error = new CameraException(e);
        }
        final PictureResult result = data == null ? null : new PictureResult(data);
        final CameraException failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            mTakingPicture = false;
            for (CameraListener listener : mListeners) {
                if (result != null) {
                    listener.onPictureTaken(result);
                } else {
                    listener.onCameraError(failure);
                }
            }
        });
    }
}
