/*
 * Wraps a bitmap together with a rotation in degrees and reports the width and height it has once
 * that rotation is applied, swapping the two for quarter turns.
 */
package com.AltaRel.bt.view;

import android.graphics.Bitmap;

public class RotatedBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		rotation = 0;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isRotated() {
		// Counts whole quarter turns and treats an odd count as rotated: 90 gives 1 and 270 gives
		// 3, so width and height swap, while 180 gives 2 and 45 gives 0, so they do not.
		return (rotation / 90) % 2 != 0;
	}

	public int getRotatedWidth() {
		if (!isRotated()) {
			return bitmap.getWidth();
		}
		return bitmap.getHeight();
	}

	public int getRotatedHeight() {
		if (!isRotated()) {
			return bitmap.getHeight();
		}
		return bitmap.getWidth();
	}
}
