// Stand-in for AndroidPdfViewer's OnTapListener (com.github.barteksc:android-pdf-viewer).
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
