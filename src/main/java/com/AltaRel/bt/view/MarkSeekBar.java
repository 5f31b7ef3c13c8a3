/*
 * SeekBar that reports the color shown by its progress drawable at the current position.
 * drawableToBitmap renders the drawable into a bitmap once and caches it. getColor samples that
 * bitmap's middle row at an x proportional to progress. Detaching from the window recycles the
 * cache, so the next getColor renders it again.
 */
package com.AltaRel.bt.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MarkSeekBar extends SeekBar {

    private Bitmap cachedBitmap = null;

    public MarkSeekBar(Context context) {
        super(context);
    }

    public MarkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Bitmap drawableToBitmap(Drawable d){

        Rect bounds = d.copyBounds();

        if(cachedBitmap == null){

            // Opaque drawables use RGB_565; any transparency needs ARGB_8888 to keep alpha.
            Bitmap.Config config = d.getOpacity() != PixelFormat.OPAQUE ?
                                    Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

            cachedBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), config);

            Canvas canvas = new Canvas(cachedBitmap);
            // Draws at the origin of the new bitmap, then restores the drawable's original bounds
            // so its on-screen layout is unchanged.
            d.setBounds(0, 0, bounds.width(), bounds.height());
            d.draw(canvas);
            d.setBounds(bounds);
        }
        return cachedBitmap;
    }

    public int getColor(){
        int progress = getProgress();
        Bitmap bmp = drawableToBitmap(getProgressDrawable());
        if(bmp != null){
            // Treats progress as a percentage across the pixel columns; e.g. width 201 and
            // progress 50 give x 100.
            int x = (bmp.getWidth() - 1)*progress/100;
            return bmp.getPixel(x, bmp.getHeight()/2);
        }else{
            return -1;
        }
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        if(cachedBitmap != null){
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }
}
