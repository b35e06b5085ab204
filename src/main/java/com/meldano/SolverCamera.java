/*
 * Camera screen that takes a snapshot, crops it to an on-screen frame and returns the crop as a
 * Base64 JPEG. The capture button starts a snapshot. The listener turns the snapshot into a
 * bitmap, keeps it in finalBitmap and shows it with OK and Reset buttons. OK passes that bitmap to
 * imageManage, which maps the overlay frame from view to bitmap coordinates and crops. The crop is
 * shown for three seconds, then the activity finishes with RESULT_OK and the image extra. Close
 * finishes with the default cancelled result, and the calculator button finishes with
 * Solver.RESULT_STAY.
 */
package com.meldano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldano.ui.base.MLActivity;
import com.meldano.util.MLUtil;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Preview;

import java.io.ByteArrayOutputStream;

public class SolverCamera extends MLActivity {

    private CameraView mCameraView;
    /**
     * Most recent crop; it is null when the scaled frame ran past the bitmap's right or bottom
     * edge.
     */
    private Bitmap mCameraOutput;

    //Ui
    ImageView makePhotoButton;
    Button btnOk;
    TextView textView;
    Button btnReset;
    LinearLayout llButtons;
    ImageView imgFull;
    /**
     * Latest snapshot bitmap, written asynchronously by the toBitmap callback and read when OK is
     * tapped.
     */
    Bitmap finalBitmap;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.solver_camera;
    }

    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        // No setResult here, so the caller receives Android's default RESULT_CANCELED. Solver then
        // closes on the automatic path or sends the error reply on the bridge path.
        ImageButton cameraClose = findViewById(R.id.solver_camera_btn_close);
        if (cameraClose != null) {
            cameraClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ImageView cameraMakePicture = findViewById(R.id.make_photo_button);
        if (cameraMakePicture != null) {
            // The capture tap does nothing while a picture is in progress or when the preview is
            // not a GL surface.
            cameraMakePicture.setOnClickListener(v -> capturePictureSnapshot());
        }

        ImageView cameraMakeCalculator = findViewById(R.id.calculator_button);
        if (cameraMakeCalculator != null) {
            cameraMakeCalculator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Solver.RESULT_STAY);
                    finish();
                }
            });
        }

        mCameraView = findViewById(R.id.camera);

        init();

    }

    private void init() {
        makePhotoButton = findViewById(R.id.make_photo_button);
        mCameraView = findViewById(R.id.camera);
        CameraLogger.setLogLevel(CameraLogger.LEVEL_VERBOSE);
        // Binding to the activity lifecycle lets the camera library open and close the camera with
        // the activity instead of by hand.
        mCameraView.setLifecycleOwner(this);
        // Zoom in the library's 0 to 1 range, so about a third of the available zoom.
        mCameraView.setZoom(0.35f);
        // The listener is attached before any capture can be triggered, so every snapshot reaches
        // onPictureTaken.
        setupCamera();

        textView = findViewById(R.id.text);
        llButtons = findViewById(R.id.llButtons);

        btnReset = findViewById(R.id.btnReset);
        btnOk = findViewById(R.id.btnOk);

        imgFull = findViewById(R.id.imgFull);

        // The hint text is shown only while a snapshot is under review.
        textView.setVisibility(View.GONE);

        // OK starts the crop and at once returns the controls to capture mode; the crop preview
        // and the timed return are handled in imageManage.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageManage(finalBitmap);
                llButtons.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                makePhotoButton.setVisibility(View.VISIBLE);

                imgFull.setVisibility(View.GONE);
            }
        });

        // Reset only hides the review UI. finalBitmap keeps the old snapshot until the next
        // picture replaces it.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llButtons.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                makePhotoButton.setVisibility(View.VISIBLE);

                imgFull.setVisibility(View.GONE);

            }
        });
    }

    void setupCamera(){
        if (mCameraView == null) return;
        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException e) {
                super.onCameraError(e);
                MLUtil.showToast(getContext(), e);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                super.onPictureTaken(result);

                imgFull.setVisibility(View.VISIBLE);

                // The library scales the snapshot to fit within 1000 by 1000 and delivers it to
                // the callback later, so the review UI appears only then.
                result.toBitmap(1000, 1000, finalBitmap -> {
                    imgFull.setImageBitmap(finalBitmap);
                    llButtons.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    makePhotoButton.setVisibility(View.INVISIBLE);

                    // The field is qualified because the lambda parameter shadows it.
                    SolverCamera.this.finalBitmap = finalBitmap;

                });


            }

        });

    }

    private void imageManage(Bitmap result) {

        final FrameLayout photoFrame = findViewById(R.id.view_photoFrame);
        final ImageView photoView = findViewById(R.id.view_photo);
        final FrameOverlayView frameOverlay = findViewById(R.id.border_camera);
        // The frame rectangle is in overlay view coordinates and is scaled below with the camera
        // view's size, so both views are taken as covering the same area.
        Rect frameRect = frameOverlay.getFrameRect();

        photoView.setVisibility(View.VISIBLE);

        // Example: a 540×720 bitmap from a 1080×1440 camera view gives scaleX = scaleY = 0.5. A
        // frame at left 100, top 200 and 800×400 then crops x=50, y=100, 400×200.
        float scaleX = (float) result.getWidth() / (float) mCameraView.getWidth();
        float scaleY = (float) result.getHeight() / (float) mCameraView.getHeight();

        float offsetX = frameRect.left;
        float offsetY = frameRect.top;
        float frameWidth = frameRect.width();
        float frameHeight = frameRect.height();

        int cropX = Math.round(offsetX * scaleX);
        int cropY = Math.round(offsetY * scaleY);
        int cropWidth = Math.round(frameWidth * scaleX);
        int cropHeight = Math.round(frameHeight * scaleY);
        // In the example, 50+400=450 ≤ 540 and 100+200=300 ≤ 720, so the crop is made. When it
        // does not fit, nothing further happens: no result is set and the screen stays open.
        if (cropX + cropWidth > result.getWidth() || cropY + cropHeight > result.getHeight()) {
            mCameraOutput = null;
        } else {
            mCameraOutput = Bitmap.createBitmap(result, cropX, cropY, cropWidth, cropHeight);
        }

        if (mCameraOutput != null) {

            // The photo frame is sized to the on-screen frame, so the crop appears at the size the
            // user aimed at.
            photoFrame.getLayoutParams().width = frameRect.width();
            photoFrame.getLayoutParams().height = frameRect.height();

            photoView.setImageBitmap(mCameraOutput);
            photoFrame.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
            frameOverlay.setVisibility(View.GONE);

            // The crop stays on screen for 3 s before returning. It is compressed before recycle,
            // since the bitmap cannot be read afterwards. NO_WRAP keeps the Base64 on one line.
            // The task keeps its own crop, as a second OK within the 3 s replaces the field.
            final Bitmap cameraOutput = mCameraOutput;
            new Handler().postDelayed(() -> {
                photoFrame.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
                frameOverlay.setVisibility(View.VISIBLE);

                Intent data = new Intent();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // JPEG at quality 100; the string placed under Solver.KEY_PARAM_IMAGE is what
                // Solver reads back.
                cameraOutput.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] fileContent = stream.toByteArray();
                String encodedImage = Base64.encodeToString(fileContent, Base64.NO_WRAP);
                cameraOutput.recycle();

                data.putExtra(Solver.KEY_PARAM_IMAGE, encodedImage);
                setResult(Activity.RESULT_OK, data);
                finish();
            }, 3000);
        }

    }

    private void capturePictureSnapshot() {
        if (mCameraView != null) {

            // Guards against a second tap starting a snapshot while one is in progress.
            if (mCameraView.isTakingPicture()) return;

            // The library's snapshot capture needs a GL surface preview; with any other preview
            // the tap is ignored.
            if (mCameraView.getPreview() != Preview.GL_SURFACE) {
                return;
            }

            mCameraView.takePictureSnapshot();

        }
    }

}
