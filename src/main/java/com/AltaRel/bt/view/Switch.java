/*
 * Draws a two-state toggle at the right end of a CompoundButton, made of an on/off background
 * image and a thumb that slides inside the track's padding. Label texts are measured only to size
 * the thumb. The constructor reads drawables, texts and sizes from styled attributes. onMeasure
 * builds cached text layouts and sets the thumb width from the wider label, and onLayout places
 * the switch rectangle by vertical gravity. thumbPosition is shared by touch handling, hit testing
 * and drawing, and setChecked snaps it to either end. A drag moves the thumb; on release the new
 * state comes from fling velocity or from the half the thumb rests in.
 */
package com.AltaRel.bt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.AltaRel.application.R;
import com.AltaRel.widget.attr.ThemeStyleables;

/**
 * 自定义Switch开关控件
 */
@SuppressLint("NewApi")
public class Switch extends CompoundButton {
    /**
     * Drawable state merged in while the switch is checked
     */
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };
    /**
     * onDraw, onMeasure and hitThumb use these drawables directly, so thumb, track, on and off
     * must all come from attributes. onDraw picks between the on and off images by isChecked.
     */
    private Drawable thumbDrawable;
    private Drawable trackDrawable;
    private Drawable onDrawable;
    private Drawable offDrawable;
    /**
     * switchWidthAttr is read from the thumbWidth attribute; onMeasure copies it and
     * switchHeightAttr into switchWidth and switchHeight unchanged.
     */
    private int switchWidthAttr;
    private int switchHeight;
    private int switchWidth;
    private int switchPadding;
    private int switchMinWidth;
    private int switchPaddingRight;
    private ColorStateList textColors;
    private int switchHeightAttr;
    /**
     * Cached label layouts, nulled by setTextOn, setTextOff or setSwitchTypeface and rebuilt
     * lazily in onMeasure.
     */
    private Layout onLayout;
    private Layout offLayout;
    /**
     * Pointer 1 down
     */
    private static final int TOUCH_MODE_DOWN = 1;
    /**
     * Pointer 1 drag
     */
    private static final int TOUCH_MODE_DRAGGING = 2;
    /**
     * 0 when idle, TOUCH_MODE_DOWN after a press on the thumb, and TOUCH_MODE_DRAGGING once the
     * press has moved past touchSlop.
     */
    private int touchMode;
    private int touchSlop;
    private float touchX;
    private float touchY;
    /**
     * Thumb offset in pixels from the track's inner left edge; dragging keeps it between 0 and
     * getThumbScrollRange().
     */
    private float thumbPosition;

    /**
     * Switch rectangle in view coordinates, set in onLayout and used by hit testing and drawing.
     */
    private int switchLeft;
    private int switchRight;
    private int switchTop;
    private int switchBottom;

    private int thumbWidth;
    private CharSequence textOn;
    private CharSequence textOff;
    private int minFlingVelocity;
    /**
     * One tracker for the widget's whole life, fed every touch event and read when a drag ends to
     * get fling speed.
     */
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * Shared scratch rectangle for drawable paddings; each getPadding call overwrites it, so a
     * value must be read before the next call.
     */
    private final Rect tempRect = new Rect();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Typeface indices read from the text appearance; any other value leaves the typeface null.
     */
    private static final int SANS = 1;
    private static final int SERIF = 2;
    private static final int MONOSPACE = 3;

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.density = getResources().getDisplayMetrics().density;
        // The style lookup uses defStyle as the default style attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Switch, defStyle, 0);
        thumbDrawable = a.getDrawable(R.styleable.Switch_thumb);
        trackDrawable = a.getDrawable(R.styleable.Switch_track);
        onDrawable = a.getDrawable(R.styleable.Switch_onDrawable);
        offDrawable = a.getDrawable(R.styleable.Switch_offDrawable);
        textOn = a.getText(R.styleable.Switch_textOn);
        textOff = a.getText(R.styleable.Switch_textOff);
        switchPadding = a.getDimensionPixelSize(R.styleable.Switch_switchPadding, 0);
        switchWidthAttr = a.getDimensionPixelSize(R.styleable.Switch_thumbWidth, 0);
        switchMinWidth = a.getDimensionPixelSize(R.styleable.Switch_switchMinWidth, 0);
        switchHeightAttr = a.getDimensionPixelSize(R.styleable.Switch_switchHeight, 0);
        switchPaddingRight = a.getDimensionPixelSize(R.styleable.Switch_switchPaddingRight, 0);

        // A text appearance is applied only when one is given; otherwise the paint keeps its
        // default size and typeface.
        int appearance = a.getResourceId(R.styleable.Switch_switchTextAppearance, 0);
        if (appearance != 0) {
            setSwitchTextAppearance(context, appearance);
        }
        a.recycle();
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        // Before measurement switchWidth and thumbWidth are 0, so the thumb position set here is
        // replaced in onLayout.
        refreshDrawableState();
        setChecked(isChecked());
    }

    private Layout makeLayout(CharSequence text) {
        // The layout is as wide as the unwrapped text, rounded up, so its width gives the label's
        // pixel width for sizing the thumb.
        return new StaticLayout(text, textPaint, (int)Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    @SuppressWarnings("deprecation")
    private void setTypefaceStyle(int typefaceIndex, int styleIndex) {

        Typeface tf = null;
        switch (typefaceIndex) {
            case SANS:
                tf = Typeface.SANS_SERIF;
                break;

            case SERIF:
                tf = Typeface.SERIF;
                break;

            case MONOSPACE:
                tf = Typeface.MONOSPACE;
                break;
        }
        // Unknown indices pass a null typeface, and setTypefaceAndStyle then builds one from the
        // style alone.
        setTypefaceAndStyle(tf, styleIndex);
    }

    /**
     * Cancel any ongoing touch operation
     * 
     * @param ev event to cancel
     */
    private void cancelTouch(MotionEvent ev) {
        // Sends CompoundButton a copy of the event marked ACTION_CANCEL, so it drops its pressed
        // state without treating the release as a click. The copy is recycled and the original
        // event is left unchanged.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void setCheckedInternal(boolean isOn) {
        setChecked(isOn);
    }

    private boolean hitThumb(float x, float y) {
        // The hit box is the thumb grown by touchSlop on each side. Its left edge follows the
        // rounded thumbPosition, and its width is thumbWidth plus the thumb's horizontal padding.
        // For example, switchLeft 100, thumbPosition 30.6 and slop 8 give a left edge of 100 + 31 -
        // 8 = 123.
        thumbDrawable.getPadding(tempRect);
        // Relax the constraint for slop
        final int thumbTop = switchTop - touchSlop;
        final int thumbLeft = switchLeft + (int) (thumbPosition + 0.5f) - touchSlop;
        // Since thumbLeft already subtracts touchSlop, adding it back puts the right edge at
        // switchLeft plus the rounded position, thumbWidth and both paddings, for example 100 + 31
        // + 40 + 4 = 175.
        final int thumbRight = thumbLeft + thumbWidth + tempRect.left + tempRect.right + touchSlop;
        final int thumbBottom = switchBottom + touchSlop;
        return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
    }

    /**
     * Called from onTouchEvent to end a drag operation.
     * 
     * @param ev Event that triggered the end of drag mode
     */
    private void stopDrag(MotionEvent ev) {
        // The mode is reset first so later moves in the gesture are ignored. Only an enabled
        // ACTION_UP commits a change; a cancel re-applies the current state, which snaps the thumb
        // back.
        touchMode = 0;
        final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();
        cancelTouch(ev);
        if (commitChange) {
            boolean newState;
            // Velocity is in pixels per second. Above minFlingVelocity the direction decides and
            // rightward means on: +800 against a minimum of 50 turns the switch on wherever the
            // thumb is.
            velocityTracker.computeCurrentVelocity(1000);
            float xvel = velocityTracker.getXVelocity();
            if (Math.abs(xvel) > minFlingVelocity) {
                newState = xvel > 0;
            } else {
                newState = getTargetCheckedState();
            }
            setCheckedInternal(newState);
        } else {
            setCheckedInternal(isChecked());
        }
    }

    private boolean getTargetCheckedState() {
        // Compares against integer half the range: a range of 45 gives 22, so a thumbPosition of
        // 22 or more means on.
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    /**
     * Track拖动的范围
     *
     * @return distance the thumb can travel
     */
    private int getThumbScrollRange() {
        // Without a track drawable the thumb cannot travel. Otherwise travel is the switch width
        // minus the thumb and the track's inner padding, for example 120 - 50 - 4 - 4 = 62.
        if (trackDrawable != null) {
            trackDrawable.getPadding(tempRect);
        } else {
            return 0;
        }
        return switchWidth - thumbWidth - tempRect.left - tempRect.right;
    }

    /**
     * Load the font family and other properties from a style.
     * 
     * @param context The Context that will be used to load the style.
     * @param resid The style resource to be used for this layout.
     */
    public void setSwitchTextAppearance(Context context, int resid) {

        // Attributes are read by index in ThemeStyleables.Android: 3 as the text colors, 0 as the
        // size, 1 as the typeface and 2 as the style.
        TypedArray appearance = context.obtainStyledAttributes(resid, ThemeStyleables.Android);

        ColorStateList colors;
        int ts;

        // Falls back to the CompoundButton's own text colors when the appearance has none.
        colors = appearance.getColorStateList(3);
        if (colors != null) {
            textColors = colors;
        } else {
            // if cant obtain color,set default
            textColors = getTextColors();
        }
        ts = appearance.getDimensionPixelSize(0, 0);
        // The text size changes only for a non-zero size that differs from the current one. The
        // relayout reruns onMeasure so thumbWidth can follow.
        if (ts != 0 && ts != textPaint.getTextSize()) {
            textPaint.setTextSize(ts);
            requestLayout();
        }
        int typefaceIndex;
        int styleIndex;

        typefaceIndex = appearance.getInt(1, -1);
        styleIndex = appearance.getInt(2, -1);
        setTypefaceStyle(typefaceIndex, styleIndex);
        appearance.recycle();
    }

    public void setTypefaceAndStyle(Typeface tf, int style) {
        // A positive style is merged into the typeface. Any bold or italic the resulting typeface
        // lacks is faked on the paint, with fake bold or a -0.25 skew.
        if (style > 0) {

            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }

            setSwitchTypeface(tf);

            // For example, BOLD_ITALIC on a typeface whose style is only bold leaves ITALIC in
            // need, so only the skew is applied.
            int need = style & ~(tf != null ? tf.getStyle() : 0);
            textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
            textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            // A zero or negative style clears any earlier fake bold and skew.
            textPaint.setFakeBoldText(false);
            textPaint.setTextSkewX(0);
            setSwitchTypeface(tf);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Thumb and track follow the view's drawable state, including the checked state merged in
        // onCreateDrawableState; the on and off images are not given the state.
        final int[] state = getDrawableState();
        if (thumbDrawable != null) {
            thumbDrawable.setState(state);
        }
        if (trackDrawable != null) {
            trackDrawable.setState(state);
        }
        invalidate();
    }

    @Override
    public int getCompoundPaddingRight() {
        // Reserves room on the right for the switch so the button's text stays clear of it;
        // switchPaddingRight is added only when there is text to separate.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText())) {
            padding += switchPaddingRight;
        }
        return padding;
    }

    /**
     * Get the text displayed on the switch in 'off' state.
     * 
     * @return text text in off state
     * 
     */
    public CharSequence getTextOff() {
        return textOff;
    }

    /**
     * Get the text displayed on the switch in 'on' state.
     * 
     * @return text text in on state
     * 
     */
    public CharSequence getTextOn() {
        return textOn;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so the checked state can be merged in below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);

        // The state image fills the whole switch rectangle, and the thumb is drawn over it.
        Drawable toDraw;
        if (isChecked()) {
            onDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
            toDraw = onDrawable;
        } else {
            offDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
            toDraw = offDrawable;
        }
        toDraw.draw(c);
        // Save and restore confine the clip to the thumb, so any part of the thumb inside the
        // track padding is hidden.
        c.save();

        trackDrawable.getPadding(tempRect);
        int newLeft = switchLeft + tempRect.left;
        int newRight = switchRight - tempRect.right;
        c.clipRect(newLeft, switchTop, newRight, switchBottom);

        thumbDrawable.getPadding(tempRect);
        int thumbPos = (int) (thumbPosition + 0.5f);
        // The thumb bounds extend outward by the thumb's own padding, so its visible part starts
        // at newLeft + thumbPos. For example, newLeft 104, padding 2 and 2, thumbPos 20 and
        // thumbWidth 40 give 122..166.
        int thumbBoundsLeft = newLeft - tempRect.left + thumbPos;
        int thumbBoundsRight = newLeft + thumbPos + thumbWidth + tempRect.right;

        thumbDrawable.setBounds(thumbBoundsLeft, switchTop, thumbBoundsRight, switchBottom);
        thumbDrawable.draw(c);

        c.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Snaps the thumb to the end matching the checked state on every layout, discarding any
        // drag offset.
        thumbPosition = isChecked() ? getThumbScrollRange() : 0;
        // The switch sits flush against the right padding: width 300, right padding 10 and
        // switchWidth 120 give left 170 and right 290.
        int switchRight = getWidth() - getPaddingRight();
        int switchLeft = switchRight - switchWidth;
        int switchTop = 0;
        int switchBottom = 0;
        // Any gravity other than center vertical or bottom falls through to top.
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {

            default:
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.CENTER_VERTICAL:
                // Centers within the padded height: top padding 4, bottom padding 6, height 60 and
                // switchHeight 30 give (4 + 60 - 6) / 2 - 15 = 14.
                switchTop = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2
                        - switchHeight / 2;
                switchBottom = switchTop + switchHeight;
                break;

            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - switchHeight;
                break;
        }
        this.switchLeft = switchLeft;
        this.switchTop = switchTop;
        this.switchBottom = switchBottom;
        this.switchRight = switchRight;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each label layout is built on the first measure after its text or typeface is set.
        if (onLayout == null) {
            onLayout = makeLayout(textOn);
        }
        if (offLayout == null) {
            offLayout = makeLayout(textOff);
        }
        trackDrawable.getPadding(tempRect);
        // The thumb is the wider label plus switchPadding on each side, but at least
        // switchMinWidth: labels 30 and 36 with padding 8 give 52.
        final int maxTextWidth = Math.max(onLayout.getWidth(), offLayout.getWidth());
        final int switchWidth = switchWidthAttr;
        final int switchHeight = switchHeightAttr;
        thumbWidth = maxTextWidth + 2 * switchPadding;
        thumbWidth = Math.max(switchMinWidth, thumbWidth);
        this.switchWidth = switchWidth;
        this.switchHeight = switchHeight;
        // If the text alone measures shorter than switchHeight, the height is raised to it. The
        // width is kept, along with its state bits from Honeycomb on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int measuredHeight = getMeasuredHeight();
        if (measuredHeight < switchHeight) {
            setMeasuredDimension(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? getMeasuredWidth() : getMeasuredWidthAndState(), switchHeight);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event feeds the tracker; it is cleared only when an up or cancel ends a touch that
        // never became a drag.
        velocityTracker.addMovement(ev);
        // getActionMasked strips the pointer index from the action; below Froyo the raw action is
        // used.
        final int action = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? ev.getAction() : ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
            final float x = ev.getX();
            final float y = ev.getY();
            // A press off the thumb leaves touchMode at 0, so its later moves are ignored, but the
            // event is still consumed at the end.
            if (isEnabled() && hitThumb(x, y)) {
                touchMode = TOUCH_MODE_DOWN;
                touchX = x;
                touchY = y;
            }
            break;
            }

            case MotionEvent.ACTION_MOVE: {
                switch (touchMode) {
                case TOUCH_MODE_DOWN: {
                    final float x = ev.getX();
                    final float y = ev.getY();
                    // Movement past touchSlop on either axis turns the press into a drag and stops
                    // the parent from intercepting it. touchX is reset so the thumb does not jump
                    // by the slop.
                    if (Math.abs(x - touchX) > touchSlop || Math.abs(y - touchY) > touchSlop) {
                        touchMode = TOUCH_MODE_DRAGGING;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        touchX = x;
                        touchY = y;
                        return true;
                    }
                    break;
                }

                case TOUCH_MODE_DRAGGING: {
                    final float x = ev.getX();
                    final float dx = x - touchX;
                    // Moves by the change since the last applied move, clamped to 0..range:
                    // position 50, dx 20 and range 62 give 62. touchX advances only when the
                    // position changes.
                    float newPos = Math.max(0,
                            Math.min(thumbPosition + dx, getThumbScrollRange()));
                    if (newPos != thumbPosition) {
                        thumbPosition = newPos;
                        touchX = x;
                        invalidate();
                    }
                    return true;
                }
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only a drag goes through stopDrag. Any other up or cancel resets and falls
                // through, and since super.onTouchEvent is not called no click handling runs.
                if (touchMode == TOUCH_MODE_DRAGGING) {
                    stopDrag(ev);
                    return true;
                }
                touchMode = 0;
                velocityTracker.clear();
                break;
            }
        }
        // Every path reaching here blocks parent interception and consumes the event, even for
        // touches off the thumb.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Snaps the thumb to the end matching the new state, overriding any drag position.
        thumbPosition = checked ? getThumbScrollRange() : 0;
        invalidate();
    }

    /**
     * Sets the typeface in which the switch text should be displayed.
     * 
     * @param tf typeface
     */
    public void setSwitchTypeface(Typeface tf) {
        // Compares by identity, so a new but equal Typeface still drops both label layouts and
        // forces a re-measure that rebuilds them.
        if (textPaint.getTypeface() != tf) {
            textPaint.setTypeface(tf);
            onLayout = null;
            offLayout = null;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Set the text displayed when the switch is in the off state.
     */
    public void setTextOff(CharSequence textOff) {
        // Only the off layout is dropped; onMeasure rebuilds it from the new text.
        this.textOff = textOff;
        offLayout = null;
        requestLayout();
    }

    /**
     * Set the text displayed when the switch is in the on state.
     */
    public void setTextOn(CharSequence textOn) {
        this.textOn = textOn;
        onLayout = null;
        requestLayout();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the view accept invalidation and scheduling requests from the thumb and track as
        // well as its own drawables.
        return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
    }
}
