package com.meldano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame drawn over the camera preview: the area outside it is dimmed and it gets a white
 * border. Only the part of the photo inside the frame is used.
 */
public class FrameOverlayView extends View {
    /**
     * Margins of the frame, as fractions of the view's width and height.
     */
    private static final float MARGIN_HORIZONTAL = 0.1f;
    private static final float MARGIN_VERTICAL = 0.3f;

    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FrameOverlayView(Context context) {
        this(context, null);
    }

    public FrameOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mShadePaint.setColor(Color.argb(128, 0, 0, 0));
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * The frame in this view's pixels, centred in the view.
     */
    public Rect getFrameRect() {
        int marginX = Math.round(getWidth() * MARGIN_HORIZONTAL);
        int marginY = Math.round(getHeight() * MARGIN_VERTICAL);
        return new Rect(marginX, marginY, getWidth() - marginX, getHeight() - marginY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect frame = getFrameRect();
        canvas.drawRect(0, 0, getWidth(), frame.top, mShadePaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mShadePaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mShadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mShadePaint);
        canvas.drawRect(frame, mBorderPaint);
    }
}
