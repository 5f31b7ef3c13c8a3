/*
 * ImageView that lets the user pan with one finger and pinch-zoom with two. All transforms are
 * held in one support matrix, which is applied as the image matrix. On the first draw that has a
 * bitmap, a pre-draw hook derives the minimum zoom from the width fit and zooms to it. zoomTo
 * clamps the scale to the min and max limits, and center re-aligns the image after every pan and
 * zoom. onTouch tracks a mode and restarts each move from a saved matrix; a gesture detector
 * records single-tap positions in bitmap coordinates.
 */
package com.AltaRel.bt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView implements View.OnTouchListener {

    /**
     * Set once the initial fit has run, on this view's first draw with a bitmap.
     */
    private boolean fitted = false;

    protected float minScale = 1;
    protected float maxScale = 5;

    /**
     * Holds the bitmap and rotation currently shown; setBitmapInternal swaps its contents.
     */
    protected final RotatedBitmap bitmapHolder = new RotatedBitmap(null);

    // Temporary buffers used to reduce instantiations of objects
    private final float[] matrixValues = new float[9];

    // Gesture
    GestureDetector gestureDetector = new GestureDetector(new TapListener());
    private Matrix supportMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();

    /**
     * Touch mode: 0 idle, 1 one-finger drag, 2 pinch.
     */
    int mode = 0;
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the pinch began; the current spacing divided by this gives the zoom
     * factor.
     */
    float oldDistance = 1f;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ImageViewTouch(Context context) {
        super(context);
        setup();
    }

    /**
     * Distance between pointers 0 and 1, so it is only meaningful while two pointers are down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setBitmapInternal(Bitmap bitmap, int rotation) {
        super.setImageBitmap(bitmap);

        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }

        // Resets the matrix so a new bitmap starts untransformed.
        supportMatrix.reset();
        setImageMatrix(supportMatrix);
        Bitmap old = bitmapHolder.getBitmap();
        bitmapHolder.setBitmap(bitmap);
        bitmapHolder.setRotation(rotation);

        // Recycles the previous bitmap only if it differs from the new one and is still live, so
        // setting the same bitmap twice does not destroy it.
        if ((null != old) && (bitmap != old) && (!old.isRecycled())) {
            old.recycle();
        }
    }

    //only when touch 2 fingers
    private void setMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void setup() {
        setScaleType(ImageView.ScaleType.MATRIX);
        setOnTouchListener(this);
        setLongClickable(true);

        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (!fitted) {
                    if (bitmapHolder.getBitmap() != null) {
                        final int viewWidth = getWidth();
                        final int viewHeight = getHeight();
                        final float bitmapWidth = bitmapHolder.getRotatedWidth();
                        // E.g. a 1080-wide view and a 540-wide rotated bitmap give scaleW 2 and
                        // minScale 2; a 200-wide bitmap gives 5.4, which is capped to 3.
                        final float scaleW = viewWidth / bitmapWidth;
                        // Fits by width only, capped at 3x. Becomes the minimum zoom.
                        minScale = Math.min(scaleW, 3.0f);

                        float centerX = viewWidth / 2f;
                        float centerY = viewHeight / 2f;
                        zoomTo(minScale, centerX, centerY);
                        fitted = true;
                    }
                }
                return true;
            }

        });
    }

    /**
     * Reads only the X scale, which equals the zoom because this class only applies equal X/Y
     * scales and translations.
     */
    protected float getScale(Matrix m) {
        return getMatrixValue(m, Matrix.MSCALE_X);
    }

    /**
     * Writes into the shared matrixValues buffer, so each result must be used before the next
     * call.
     */
    protected float getMatrixValue(Matrix matrix, int valueIndex) {
        matrix.getValues(matrixValues);
        return matrixValues[valueIndex];
    }

    public void reset() {
        setBitmapInternal(null, 0);
    }

    /**
     * Re-centers after moving, which pulls the image back wherever the drag would open a gap at an
     * edge.
     */
    protected void translate(float x, float y) {
        supportMatrix.postTranslate(x, y);
        center(true, true);
    }

    /**
     * Tests the combined scale on a copy first. E.g. at scale 2, a factor of 0.4 gives 0.8; if
     * minScale is 1, the matrix is reset to exactly 1, which discards any prior translation. Above
     * maxScale the method returns without changing or re-centering anything.
     */
    protected void zoomTo(float scale, float centerX, float centerY) {
        // Make sure we have not zoomed beyond our limits
        final Matrix m = new Matrix(supportMatrix);
        m.postScale(scale, scale, centerX, centerY);
        if (getScale(m) < minScale) {
            // Forced to this scale
            supportMatrix.setScale(minScale, minScale, centerX, centerY);
        } else if (getScale(m) > maxScale) {
            return;
        } else {
            // Not beyond zoom level, we can do the scaling
            supportMatrix.postScale(scale, scale, centerX, centerY);
        }

        // Finally actually perform the scale (and centering)
        setImageMatrix(supportMatrix);
        center(true, true);
    }

    public void center(boolean horizontal, boolean vertical) {
        if (bitmapHolder.getBitmap() == null) {
            return;
        }

        final Matrix m = supportMatrix;
        // Maps the bitmap bounds through the matrix to get the image's on-screen rectangle.
        final RectF rect = new RectF(0, 0, bitmapHolder.getBitmap().getWidth(), bitmapHolder.getBitmap().getHeight());

        m.mapRect(rect);

        final float height = rect.height();
        final float width = rect.width();
        float deltaX = 0;
        float deltaY = 0;

        if (vertical) {
            final int viewHeight = getHeight();
            // If the image is shorter than the view it is centered; otherwise any gap at the top
            // or bottom is closed. E.g. a 400-high image in a 1000-high view with its top at 100
            // gives deltaY = 300 - 100 = 200.
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            final int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        supportMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(supportMatrix);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN : {
                // Starts from the matrix currently shown and saves it as the baseline for the
                // drag.
                supportMatrix.set(getImageMatrix());
                savedMatrix.set(supportMatrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                break;
            }
            // Lifting any extra finger ends the pinch, and dragging stays off until the next
            // first-finger down.
            case MotionEvent.ACTION_POINTER_UP : {
                mode = 0;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN : {
                oldDistance = spacing(event);
                // The pinch starts only when the fingers are at least 10px apart, which keeps the
                // zoom ratio from using a tiny denominator.
                if (oldDistance >= 10f) {
                    savedMatrix.set(supportMatrix);
                    setMidPoint(midPoint, event);
                    mode = 2;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE : {
                if (mode == 1) {
                    // Restores the baseline so the translation is the total displacement since
                    // touch-down rather than adding up between moves.
                    supportMatrix.set(savedMatrix);
                    translate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                } else if (mode == 2) {
                    float newDistance = spacing(event);
                    if (newDistance >= 10f) {
                        supportMatrix.set(savedMatrix);
                        // Scale is relative to the saved matrix; e.g. a spacing of 100 growing to
                        // 150 gives 1.5.
                        float scale = newDistance / oldDistance;
                        zoomTo(scale, midPoint.x, midPoint.y);
                    }
                }
                break;
            }
        }

        gestureDetector.onTouchEvent(event);
        // Returns false so the view's own touch handling, such as long clicks, still runs.
        return false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmapInternal(bitmap, 0);
    }

    /**
     * Converts a single tap into bitmap pixel coordinates.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {

        float lastX;
        float lastY;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (bitmapHolder.getBitmap() != null) {
                final Matrix m = supportMatrix;

                RectF r = new RectF(0, 0, bitmapHolder.getBitmap().getWidth(), bitmapHolder.getBitmap().getHeight());
                m.mapRect(r);
                // Subtracts the image's on-screen origin and divides by the scale; e.g. tap x 300,
                // left 100 and scale 2 give 100.
                lastX = e.getX() - r.left;
                lastY = e.getY() - r.top;
                lastX = lastX / getMatrixValue(m, Matrix.MSCALE_X);
                lastY = lastY / getMatrixValue(m, Matrix.MSCALE_Y);
            }
            return true;
        }
    }

}
