/*
 * Draws a vertical strip of letter labels and turns a finger's vertical position into one of them.
 * Touch handling and drawing both split the view height into equal cells, one per entry of
 * LETTERS, and share lastIndex: touches set it and onDraw highlights it. Each change of letter is
 * reported to an optional listener and shown in an optional preview TextView, and lifting the
 * finger clears both.
 */
package com.AltaRel.sort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.AltaRel.application.R;

public class SideBar extends View {

	/**
	 * The array order defines the cell order from top to bottom, and its length sets the cell
	 * count used by both touch mapping and drawing.
	 */
	public static String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener listener;

	/**
	 * Index of the highlighted cell, or -1 when no finger is down.
	 */
	private int lastIndex = -1;

	private Paint paint = new Paint();

	private TextView letterView;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int lastIndex = this.lastIndex;
		final OnTouchingLetterChangedListener listener = this.listener;
		// Scales y to a cell index, e.g. with a height of 540 and y = 100: 100 / 540 * 27 = 5.0,
		// giving "F". A y slightly above the top truncates to 0, and points further out give
		// indexes the range check below drops.
		final int index = (int) (y / getHeight() * LETTERS.length);

		// Ending the gesture clears the highlight and hides the preview.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			this.lastIndex = -1;
			invalidate();
			if (letterView != null) {
				letterView.setVisibility(View.INVISIBLE);
			}
		} else {
			// Only a change of cell notifies, so moving within one letter's cell does not call the
			// listener again.
			if (lastIndex != index) {
			
				if (index >= 0 && index < LETTERS.length) {
					if (listener != null) {
						listener.onTouchingLetter(LETTERS[index]);
					}
					if (letterView != null) {
						letterView.setText(LETTERS[index]);
						letterView.setVisibility(View.VISIBLE);
					}

					this.lastIndex = index;
					invalidate();
				}
			}
		}
		// Claiming every event keeps the rest of the gesture coming to this view after the initial
		// press.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final int height = getHeight();
		final int width = getWidth();
		// Integer cell height, e.g. 540 / 27 = 20, so letter i sits on baseline (i + 1) * 20. Any
		// remainder pixels stay empty at the bottom.
		final int point = height / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(Color.rgb(0x76, 0x76, 0x76));
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			// These settings are reapplied on every pass because paint.reset() at the end of the
			// loop wipes them, including the highlight colour.
			paint.setTextSize(getResources().getDimension(R.dimen.music_sort_letter_size));
			
			if (i == lastIndex) {
				paint.setColor(Color.rgb(0xff, 0xc8, 0x44));
				paint.setFakeBoldText(true);
			}
			
			// Centers the text horizontally by subtracting half its measured width from the
			// middle.
			float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
			float yPos = i * point + point;
			canvas.drawText(LETTERS[i], xPos, yPos, paint);
			paint.reset();
		}
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public void setTextView(TextView letterView) {
		this.letterView = letterView;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetter(String s);
	}

}
