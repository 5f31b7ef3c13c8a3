/*
 * Square color-wheel view that scales a wheel image to fit inside a padded square, draws a white
 * thumb and reports the pixel color under the thumb while the user touches or drags. prepareBitmap
 * builds the scaled bitmap lazily, first from a one-time pre-draw hook and again on each size
 * change, and it also sets center, radius and thumb. onTouchEvent ignores input until the bitmap
 * exists and keeps the thumb inside the wheel radius. It reads the color from the scaled bitmap,
 * offset by the padding it was drawn at.
 */
package com.AltaRel.bt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.AltaRel.application.R;

public class GColorPickView extends View {

    /**
     * Inset in pixels around the wheel; onDraw also uses it as the thumb circle's radius.
     */
    private int padding = 10;
    private int radius;
    private Point center;
    private Point thumb;

    private int distance;

    private boolean loaded = false;

    private Paint bitmapPaint;
    private Bitmap wheelBitmap = null;
    private Paint thumbPaint;

    public interface OnColorChangedListener {
        void sendColor(int color);
    }
    private OnColorChangedListener colorListener = null;

    public GColorPickView(Context context) {
        super(context);
        registerPreDrawListener();
    }

    public GColorPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerPreDrawListener();
    }

    public GColorPickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerPreDrawListener();
    }

    private boolean prepareBitmap() {
        if (wheelBitmap == null) {
            Bitmap source = BitmapFactory.decodeResource(this.getResources(), R.drawable.second_color_pick_background);
            if (source != null) {
                int width = this.getMeasuredWidth();
                int height = this.getMeasuredHeight();

                // Uses the smaller of the two axis factors so the whole image fits in both
                // directions; e.g. a 300x300 view with padding 10 and a 560-pixel source gives
                // 280/560 = 0.5.
                float deltaWidth = (float) (width - 2 * padding) / source.getWidth();
                float deltaHeight = (float) (height - 2 * padding) / source.getHeight();
                float delta = ((deltaWidth > deltaHeight) ? deltaHeight : deltaWidth);

                Matrix mat = new Matrix();
                mat.postScale(delta, delta);

                wheelBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mat, true);
                // Only the scaled copy is kept, so the decoded source is released here.
                source.recycle();

                bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);

                thumbPaint = new Paint();
                thumbPaint.setAntiAlias(true);
                thumbPaint.setColor(Color.WHITE);

                // Center and radius come from the width alone, which relies on onMeasure keeping
                // the view square; the radius then shrinks by padding to reach the wheel's edge.
                radius = width / 2;
                center = new Point(radius, radius);
                radius -= padding;
                thumb = new Point(center);
            } else
                return false;
        }
        return true;
    }

    public float angleBetween(Point center, Point point) {
        float diffx = point.x - center.x;
        float diffy = point.y - center.y;

        float length = (float) Math.sqrt(diffx * diffx + diffy * diffy);
        // acos of the x component gives 0..pi; the sign is negated for points above the center,
        // which yields a signed angle in -pi..pi.
        float angle = (float) Math.acos(diffx / length);
        int yRev = (point.y < center.y) ? -1 : 1;
        return angle * yRev;
    }

    public int distanceBetween(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public Point pointOnCircle(Point center, Point point, int radius) {
        float angle = angleBetween(center, point);
        return new Point(center.x + (int) (radius * Math.cos(angle)),
                center.x + (int) (radius * Math.sin(angle)));
    }

    public void registerPreDrawListener() {
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The flag limits this hook to a single prepareBitmap call; later rebuilds happen
                // in onSizeChanged.
                if (!loaded) {
                    prepareBitmap();
                    loaded = true;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(wheelBitmap, padding, padding, bitmapPaint);
        canvas.drawCircle(thumb.x, thumb.y, padding, thumbPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Forces the height to equal the width, so the wheel is laid out in a square.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drops the bitmap built for the old size so prepareBitmap scales a new one for the new
        // size.
        if (wheelBitmap != null) {
            wheelBitmap.recycle();
            wheelBitmap = null;
        }
        this.prepareBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wheelBitmap == null)
            return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                distance = distanceBetween(event.getX(), event.getY(), center.x, center.y);
                // Inside the radius the thumb follows the finger. Outside it, the thumb is
                // projected along the same angle to radius - 1, so the pixel read stays on the
                // wheel.
                if (distance < radius)
                    thumb.set((int) event.getX(), (int) event.getY());
                else
                    thumb = pointOnCircle(center, new Point((int) event.getX(), (int) event.getY()), radius - 1);

                if (colorListener != null) {
                    // The bitmap is drawn at (padding, padding), so the view coordinates are
                    // shifted back into bitmap coordinates.
                    int color = wheelBitmap.getPixel(thumb.x - padding, thumb.y - padding);
                    colorListener.sendColor(color);
                }
                break;
        }

        // Redraws after every event so the thumb moves with the finger.
        invalidate();
        return true;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        colorListener = listener;
    }
}
