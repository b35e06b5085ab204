// Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc:android-pdf-viewer; its pdfium
// renderer does not load on this JVM). It counts the pages of the PDF bytes it is given with
// PDFBox and shows each page plainly as a white sheet saying "page i of n", fitted to the width.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PDFView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPageCount;
    private float mLastY;
    private boolean mMoved;
    private OnTapListener mOnTap;
    private OnPageScrollListener mOnPageScroll;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, context.getResources().getDisplayMetrics()));
    }

    /**
     * This has no effect here, whereas in AndroidPdfViewer it picks the bitmap format that pages
     * are rendered into.
     */
    public void useBestQuality(boolean bestQuality) {
        // Plain sheets have no quality to choose.
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public void recycle() {
        mPageCount = 0;
        scrollTo(0, 0);
        invalidate();
    }

    /**
     * Each sheet uses the A4 ratio of the view width, so a 420 px wide view gives 594 px, unlike
     * AndroidPdfViewer, which sizes pages from the document.
     */
    private int pageHeight() {
        return Math.max(1, getWidth() * 297 / 210);
    }

    private int maxScroll() {
        return Math.max(0, mPageCount * pageHeight() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int gap = getWidth() / 40, height = pageHeight();
        for (int i = 0; i < mPageCount; i++) {
            int top = i * height;
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(gap, top + gap, getWidth() - gap, top + height - gap, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText("page " + (i + 1) + " of " + mPageCount, getWidth() / 2f, top + height / 2f, mPaint);
        }
    }

    /**
     * Only vertical drags and single taps are handled, with no zoom, double tap or fling as in
     * AndroidPdfViewer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastY = event.getY();
            mMoved = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int y = Math.max(0, Math.min(maxScroll(), getScrollY() + Math.round(mLastY - event.getY())));
            mLastY = event.getY();
            if (y != getScrollY()) {
                mMoved = true;
                scrollTo(0, y);
                if (mOnPageScroll != null) {
                    mOnPageScroll.onPageScrolled(y / pageHeight(), maxScroll() == 0 ? 0 : (float) y / maxScroll());
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && !mMoved && mOnTap != null) {
            mOnTap.onTap(event);
        }
        return true;
    }

    public class Configurator {
        private final byte[] mBytes;
        private int mDefaultPage;
        private OnTapListener mTap;
        private OnPageScrollListener mPageScroll;
        private OnLoadCompleteListener mLoad;
        private OnErrorListener mError;

        private Configurator(byte[] bytes) {
            mBytes = bytes;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // Plain sheets show no annotations either way.
            return this;
        }

        public Configurator pageFitPolicy(FitPolicy policy) {
            // Sheets are always fitted to the width.
            return this;
        }

        public Configurator onTap(OnTapListener listener) {
            mTap = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            mPageScroll = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            mLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            mError = listener;
            return this;
        }

        // Like the real view, this answers later on the main thread.
        public void load() {
            recycle();
            mOnTap = mTap;
            mOnPageScroll = mPageScroll;
            int pages;
            // PDFBox parses the bytes on the calling thread, whereas AndroidPdfViewer decodes in a
            // background task.
            try (PDDocument document = Loader.loadPDF(mBytes)) {
                pages = document.getNumberOfPages();
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mError != null) {
                        mError.onError(e);
                    }
                });
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                mPageCount = pages;
                scrollTo(0, Math.min(maxScroll(), mDefaultPage * pageHeight()));
                invalidate();
                if (mLoad != null) {
                    mLoad.loadComplete(pages);
                }
            });
        }
    }
}
