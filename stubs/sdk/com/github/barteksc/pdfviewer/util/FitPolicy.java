// Stand-in for AndroidPdfViewer's FitPolicy (com.github.barteksc:android-pdf-viewer).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH
}
