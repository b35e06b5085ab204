// Stand-in for CameraView's controls.Preview (com.otaliastudios:cameraview needs a camera device).
package com.otaliastudios.cameraview.controls;

public enum Preview {
    GL_SURFACE
}
